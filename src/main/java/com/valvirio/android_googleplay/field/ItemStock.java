package com.valvirio.android_googleplay.field;

/**
 * The list a shop shows: item ids in listItems[0] to listItems[listSize - 1], and the highlighted
 * position. The buy list is filled by ShopController from the shop's table; the sell list holds
 * the held items of one category.
 */
final class ItemStock
{
	public static int[] listItems;
	public static int listSize;
	public static int position;

	public static int getPosition()
	{
		return position;
	}

	public static int getListSize()
	{
		return listSize;
	}

	public static int getItemId(int index)
	{
		return listItems[index];
	}

	public static void clearList()
	{
		listItems = null;
		listSize = 0;
		position = 0;
	}

	/** Lists the held items of the category in id order, at most 1024 like the buy list. */
	public static void buildCategoryList(int category)
	{
		listItems = new int[1024];
		listSize = 0;
		position = 0;
		for (int i = 0; i < BitUtil.groupSizes[category] && listSize < listItems.length; i++) {
			int id = BitUtil.makeId(category, i);
			if (BitUtil.getCount(id) > 0) {
				listItems[listSize++] = id;
			}
		}
	}

	/** The buy list of the shop ItemShop.bin names (ShopController.itemTable). */
	public static void loadStock()
	{
		listItems = new int[1024];
		listSize = 0;
		position = 0;
		for (int i = 0; i < ShopController.itemCount && listSize < listItems.length; i++) {
			listItems[listSize++] = BitUtil.makeId(ShopController.itemTable[i][0], ShopController.itemTable[i][1]);
		}
	}

	/** The rows of the list window (901): each item's name and its price to buy or to sell. */
	public static String[] rows()
	{
		String[] rows = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			int id = listItems[i];
			rows[i] = BitUtil.itemName(id) + "  " + (ShopController.mode == 0 ? getBuyPrice(id) : getSellPrice(id));
		}
		return rows;
	}

	/** The list window's cursor moved to entry. */
	public static void select(int window, int entry)
	{
		position = entry;
	}

	/** The item table's price. */
	public static int getBuyPrice(int id)
	{
		return ActorRegistry.items[BitUtil.indexOf(id)].price;
	}

	/** Items sell for half their price; one without a price cannot be sold. */
	public static int getSellPrice(int id)
	{
		return getBuyPrice(id) / 2;
	}

	public static boolean isSellable(int id)
	{
		return getBuyPrice(id) > 0;
	}

	/** The item's own icon (an <II> number), or -1. */
	public static int itemIcon(int id)
	{
		return ActorRegistry.items[BitUtil.indexOf(id)].icon;
	}

	/** The icon of the category, as StageData's category tags give it (<IIn> is n), or -1 for none. */
	public static int categoryIcon(int category)
	{
		String tag = StageData.iconTags[category % 100];
		return tag.length() == 0 ? -1 : Integer.parseInt(tag.substring(3, tag.length() - 1));
	}
}
