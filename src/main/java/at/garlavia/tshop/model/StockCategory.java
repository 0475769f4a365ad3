/*
 * Builds a category tree whose nodes hold stock items and subcategories; each category is itself a
 * StockItem, so it sorts alongside products by title. A category's path is derived once in the
 * constructor from its parent's path. Adding never sorts; callers add everything and then call
 * sortStock and sortSubCategories.
 */
package at.garlavia.tshop.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StockCategory implements StockItem {

	/**
	 * Enables the ArrayList sorting with alphabetical order
	 */
	public static Comparator<StockItem> comp = new Comparator<StockItem>() {

		@Override
		public int compare(StockItem first, StockItem second) {
			return first.getTitle().compareTo(second.getTitle());
		}
		
	};

	private String title;
	private String id;
	/**
	 * The lists are final, and their getters hand out these same instances, so changes made
	 * through them alter the category directly.
	 */
	private final ArrayList<StockItem> stock = new ArrayList<>();
	private final ArrayList<StockCategory> subcategories = new ArrayList<>();
	private StockCategory parent;
	/**
	 * Categories created without a parent keep "/" as their path.
	 */
	private String path = "/";
	
	/**
	 * Instantiates a new stock category without parent
	 */
	public StockCategory() {}
	
	/**
	 * Instantiates a new stock category with parent
	 * <p>
	 * @param title of the category
	 * @param parent of the category
	 */
	public StockCategory(String title, StockCategory parent) {
		this.title = title;
		if(parent != null) {
			this.parent = parent;
			addSubcategory(parent);
			// Each level appends its title and a slash: under a parent with path "/", "Drinks"
			// gets "/Drinks/", and a child "Hot" of that gets "/Drinks/Hot/".
			path = parent.getPath() + title + "/";
		}
	}
	
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Adds a product to the category (needs to be sorted afterwards)
	 * <p>
	 * @param product the product to be added
	 */
	public void add(Product product) {
		stock.add(product);
	}
	
	/**
	 * Adds a subcategory (needs to be sorted afterwards)
	 * <p>
	 * @param subcat the subcategory to be added
	 */
	public void addSubcategory(StockCategory subcat) {
		subcategories.add(subcat);
	}
	
	/**
	 * @return a not alphabetically ordered list of products
	 */
	public ArrayList<StockItem> getStock() {
		return stock;
	}
	
	/**
	 * Sorts the list of products with alphabetical order
	 */
	public void sortStock() {
		Collections.sort(stock,comp);		
	}
	
	/**
	 * Sorts the subcategories with alphabetical order
	 */
	public void sortSubCategories() {
		Collections.sort(subcategories, comp);
	}

	/**
	 * @return a not alphabetically ordered list of subcategories
	 */
	public ArrayList<StockCategory> getSubcategories() {
		return subcategories;
	}
	
	/**
	 * @return the parent this category belongs to
	 * if the parent is null this is a root category
	 */
	public StockCategory getParent() {
		return parent;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id of this category
	 * <p>
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
}
