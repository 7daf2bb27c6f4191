package com.calmevo.orderahead.app;

import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Group;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.OrderTiming;

import java.util.List;

/**
 * Small typed holders that carry one value each. Each class type tells what kind of payload it is,
 * so holders of the same value type, like OrderCancelledHolder and OrderFetchedHolder, can still
 * be told apart by type.
 */
public class ArgumentHolders {
	
	/**
	 * Kept apart from SearchTimeChangedHolder so a receiver that dispatches on class type handles the
	 * two separately.
	 */
	public static class SearchAddressChangedHolder {
		public StoreListActivity.SearchParams searchRequest;

		public SearchAddressChangedHolder(StoreListActivity.SearchParams searchRequest) {
			this.searchRequest = searchRequest;
		}
	}

	public static class SearchTimeChangedHolder {
		public StoreListActivity.SearchParams searchRequest;

		public SearchTimeChangedHolder(StoreListActivity.SearchParams searchRequest) {
			this.searchRequest = searchRequest;
		}
	}
	
	/**
	 * OrderCancelledHolder, OrderFetchedHolder and OrderPlacedHolder hold the same field. Only the
	 * class type tells them apart.
	 */
	public static class OrderCancelledHolder {
		public Order order;

		public OrderCancelledHolder(Order order) {
			this.order = order;
		}
	}
	
	public static class OrderFetchedHolder {
		public Order order;

		public OrderFetchedHolder(Order order) {
			this.order = order;
		}
	}
		
	public static class OrderPlacedHolder {
		public Order order;

		public OrderPlacedHolder(Order order) {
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
	
	public static class BeforeLogoutHolder {
		public AccountManager user;

		public BeforeLogoutHolder(AccountManager user) {
			this.user = user;
		}
	}
	
	/**
	 * Same field as BeforeLogoutHolder. The type alone keeps them apart.
	 */
	public static class LoginStateChangedHolder {
		public AccountManager user;

		public LoginStateChangedHolder(AccountManager user) {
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
		public StoreMenu model;

		public ModelHolder(StoreMenu model) {
			this.model = model;
		}
	}
	
	/**
	 * Same field as PreparationTypeSelectedHolder, which is a separate type for a separate dispatch.
	 */
	public static class PreparationTypeChangedHolder {
		public FulfillmentType preparationType;

		public PreparationTypeChangedHolder(FulfillmentType preparationType) {
			this.preparationType = preparationType;
		}
		
	}
	
	public static class PreparationTypeSelectedHolder {
		public FulfillmentType preparationType;

		public PreparationTypeSelectedHolder(FulfillmentType preparationType) {
			this.preparationType = preparationType;
		}
		
	}
	
	/**
	 * Same field as PrepTimeChangedHolder, which is a separate type for a separate dispatch.
	 */
	public static class TimeSlotSelectedHolder {
		public OrderTiming timing;

		public TimeSlotSelectedHolder(OrderTiming timing) {
			this.timing = timing;
		}
		
	}
	
	public static class PrepTimeChangedHolder {
		public OrderTiming timing;

		public PrepTimeChangedHolder(OrderTiming timing) {
			this.timing = timing;
		}
		
	}
	
	

}
