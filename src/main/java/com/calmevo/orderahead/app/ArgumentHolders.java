package com.calmevo.orderahead.app;

import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Group;
import com.calmevo.orderahead.model.Menu2;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.OrderTiming;

import java.util.List;

/**
 * Small typed holders that carry one value each. Each class type tells what kind of payload it is,
 * so holders of the same value type, like OrderHolder and OrderHolder2, can still be told apart by
 * type.
 */
public class ArgumentHolders {
	
	/**
	 * Kept apart from SearchRequestHolder2 so a receiver that dispatches on class type handles the
	 * two separately.
	 */
	public static class SearchRequestHolder {
		public StoreListActivity.SearchParams searchRequest;

		public SearchRequestHolder(StoreListActivity.SearchParams searchRequest) {
			this.searchRequest = searchRequest;
		}
	}

	public static class SearchRequestHolder2 {
		public StoreListActivity.SearchParams searchRequest;

		public SearchRequestHolder2(StoreListActivity.SearchParams searchRequest) {
			this.searchRequest = searchRequest;
		}
	}
	
	/**
	 * OrderHolder, OrderHolder2 and OrderHolder3 hold the same field. Only the class type tells
	 * them apart.
	 */
	public static class OrderHolder {
		public Order order;

		public OrderHolder(Order order) {
			this.order = order;
		}
	}
	
	public static class OrderHolder2 {
		public Order order;

		public OrderHolder2(Order order) {
			this.order = order;
		}
	}
		
	public static class OrderHolder3 {
		public Order order;

		public OrderHolder3(Order order) {
			this.order = order;
		}
		
	}

	/**
	 * Holds the array itself, not a copy of it.
	 */
	public static class OrderArrayHolder {
		public Order[] orders;

		public OrderArrayHolder(Order[] orders) {
			this.orders = orders;
		}
		
	}
	
	public static class DeliveryAddressHolder {
		public DeliveryAddress deliveryAddress;

		public DeliveryAddressHolder(DeliveryAddress deliveryAddress) {
			this.deliveryAddress = deliveryAddress;
		}
		
	}
	
	public static class UserHolder {
		public AccountManager user;

		public UserHolder(AccountManager user) {
			this.user = user;
		}
	}
	
	/**
	 * Same field as UserHolder. The type alone keeps them apart.
	 */
	public static class UserHolder2 {
		public AccountManager user;

		public UserHolder2(AccountManager user) {
			this.user = user;
		}
	}
	
	public static class BagHolder {
		public Bag bag;

		public BagHolder(Bag bag) {
			this.bag = bag;
		}
		
	}
	
	public static class BagGroupHolder {
		public Group bagGroup;

		public BagGroupHolder(Group bagGroup) {
			this.bagGroup = bagGroup;
		}
		
	}
	
	public static class ItemHolder {
		public CartItem item;

		public ItemHolder(CartItem item) {
			this.item = item;
		}
		
	}
	
	public static class ItemListHolder {
		public List<CartItem> items;

		public ItemListHolder(List<CartItem> items) {
			this.items = items;
		}
		
	}
	
	public static class ModelHolder {
		public Menu2 model;

		public ModelHolder(Menu2 model) {
			this.model = model;
		}
	}
	
	/**
	 * Same field as PreparationTypeHolder2, which is a separate type for a separate dispatch.
	 */
	public static class PreparationTypeHolder {
		public FulfillmentType preparationType;

		public PreparationTypeHolder(FulfillmentType preparationType) {
			this.preparationType = preparationType;
		}
		
	}
	
	public static class PreparationTypeHolder2 {
		public FulfillmentType preparationType;

		public PreparationTypeHolder2(FulfillmentType preparationType) {
			this.preparationType = preparationType;
		}
		
	}
	
	/**
	 * Same field as RecordHolder2, which is a separate type for a separate dispatch.
	 */
	public static class RecordHolder {
		public OrderTiming timing;

		public RecordHolder(OrderTiming timing) {
			this.timing = timing;
		}
		
	}
	
	public static class RecordHolder2 {
		public OrderTiming timing;

		public RecordHolder2(OrderTiming timing) {
			this.timing = timing;
		}
		
	}
	
	

}
