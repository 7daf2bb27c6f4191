/*
 * Declares a checked exception whose public field carries a list of cart items to its catcher.
 */
package com.calmevo.orderahead.app;

import com.calmevo.orderahead.model.CartItem;

import java.util.List;

public class ErrorTypes {
	
	public static class ItemListException extends Exception {
		public List<CartItem> items;

		public ItemListException(List<CartItem> items) {
			this.items = items;
		}
		
	}

}
