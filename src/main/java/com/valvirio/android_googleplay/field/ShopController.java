/*
 * Runs an item shop through BattleCommands windows, all on static state. start loads the shop
 * messages and registers handleEvent, onEventRequest, finishScene and shiftCategory as the window
 * listeners. updateState then waits for DialogManager, loads the stock, opens the mode menu 900
 * (or message 926 first), and after that drives BattleCommands each frame. A purchase or sale goes
 * through the mode menu (900), the item list (901) checked by validateTrade, quantity (904) and
 * confirmation (905), where Yes moves gold and item counts. mode, cursor and selectedIndex carry
 * the current choice between these events.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;

final class ShopController {

    public static int pendingState;
    /**
     * Quantity for the trade; it is reset to 1 when a quantity window opens.
     */
    public static int selectedIndex;
    /**
     * 0 buy, 1 sell, 2 leave, as chosen in window 900.
     */
    public static int mode;
    /**
     * Rows of the buy list. row[0] and row[1] form each item id and itemCount rows are read, so
     * both must be set before buy mode opens.
     */
    public static int[][] itemTable = null;
    public static int itemCount;
    /**
     * Sell category index; the category passed to ItemStock is cursor + 9.
     */
    public static int cursor;
    public static String[] modeLabels = new String[]{"買いに来た", "売りに来た", "やめる"};
    /**
     * Must be set before updateState finishes its first state: an empty string opens the mode menu
     * directly, and any other text opens window 926 first.
     */
    public static String pendingMessage = null;
    /**
     * shiftCategory uses this row's length, 7, as the number of sell categories.
     */
    public static final int[][] menuIndices = new int[][]{{0, 12, 13, 17, 18, 19, 30}};

    // In sell mode, moves the category cursor by delta (wrapping) and rebuilds the item list.
    public static void shiftCategory(int delta) {
        // Adding length keeps the sum from going negative: with 7 categories, cursor 0 and delta
        // -1 give (0 - 1 + 7) % 7 = 6, and delta +1 from 6 gives 0. The item position and the list
        // cursor go back to 0 because the list is rebuilt.
        if (mode == 1) {
            int length = menuIndices[0].length;
            if (length > 1) {
                cursor = (cursor + delta + length) % length;
                ItemStock.position = 0;
                ItemStock.buildCategoryList(cursor + 8 + 1);
                BattleCommands.setCursor(901, 0);
                BattleCommands.setValue(901, 28, 0);
                BattleCommands.refresh(901, true);
                BattleCommands.refresh(903, false);
                BattleCommands.setValue(902, 7, cursor);
                BattleCommands.refresh(902, false);
                BattleCommands.commit();
            }
        }
    }

    /**
     * eventId is the window that reported; arg is the chosen row, or 0 for Yes in a Yes/No window.
     */
    public static void handleEvent(int eventId, int arg) {
        switch (eventId) {
            case 900:
                mode = arg;
                BattleCommands.closeAll();
                if (mode == 0) {
                    cursor = 0;
                    ItemStock.clearList();
                    // The buy list holds at most 1024 ids, one per itemTable row.
                    ItemStock.listItems = new int[1024];

                    for (int i = 0; i < ItemStock.listItems.length; ++i) {
                        ItemStock.listItems[i] = 0;
                    }

                    for (int i = 0; i < itemCount; ++i) {
                        ItemStock.listItems[ItemStock.listSize++] = BitUtil.makeId(itemTable[i][0], itemTable[i][1]);
                    }

                    BattleCommands.openWindow(901, 2, 911);
                    BattleCommands.setValue(902, 7, cursor);
                    BattleCommands.refresh(902, false);
                    Util.setLabels(3, 0);
                } else if (mode == 1) {
                    cursor = 0;
                    // Sell lists the category cursor + 9, which starts at 9.
                    ItemStock.buildCategoryList(cursor + 8 + 1);
                    BattleCommands.openWindow(901, 2, 912);
                    BattleCommands.setValue(902, 7, cursor);
                    BattleCommands.refresh(902, false);
                    Util.setLabels(3, 0);
                } else if (mode == 2) {
                    // Leaving clears itemTable and pendingMessage, so both have to be set again
                    // before the next visit.
                    BattleCommands.closeAll();
                    itemTable = null;
                    pendingMessage = null;
                    ItemStock.clearList();
                    BattleCommands.closeAll();
                }
                break;
            case 901:
                if (ItemStock.getListSize() != 0) {
                    // Codes 1 to 6 open refusal windows 913, 914, 915, 916, 923 and 924, in that
                    // order; 0 opens the quantity window.
                    switch (validateTrade(ItemStock.getItemId(ItemStock.getPosition()))) {
                        case 0:
                            selectedIndex = 1;
                            if (mode == 0) {
                                BattleCommands.openWindow(904, 917, 6);
                            } else {
                                BattleCommands.openWindow(904, 918, 6);
                            }
                            Util.setLabels(3, 0);
                            break;
                        case 1:
                            BattleCommands.openWindow(913, 0, 0);
                            Util.setLabels(0, 0);
                            break;
                        case 2:
                            BattleCommands.openWindow(914, 0, 0);
                            Util.setLabels(0, 0);
                            break;
                        case 3:
                            BattleCommands.openWindow(915, 0, 0);
                            Util.setLabels(0, 0);
                            break;
                        case 4:
                            BattleCommands.openWindow(916, 0, 0);
                            Util.setLabels(0, 0);
                            break;
                        case 5:
                            BattleCommands.openWindow(923, 0, 0);
                            Util.setLabels(0, 0);
                            break;
                        case 6:
                            BattleCommands.openWindow(924, 0, 0);
                            Util.setLabels(0, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 904:
                if (mode == 0) {
                    BattleCommands.openWindow(905, 919, 0);
                } else {
                    BattleCommands.openWindow(905, 920, 0);
                }
                break;
            case 905:
                if (arg == 0) {
                    if (mode == 0) {
                        // Buy: e.g. 3 at price 50 takes 150 gold and adds 3 to the item count.
                        Util.addGold(selectedIndex * ItemStock.getBuyPrice(ItemStock.getItemId(ItemStock.getPosition())) * -1);
                        BitUtil.addCount(ItemStock.getItemId(ItemStock.getPosition()), selectedIndex);
                        BattleCommands.closeWindow(905, 919, 0);
                        BattleCommands.closeWindow(904, 917, 6);
                    } else {
                        Util.addGold(selectedIndex * ItemStock.getSellPrice(ItemStock.getItemId(ItemStock.getPosition())));
                        BitUtil.addCount(ItemStock.getItemId(ItemStock.getPosition()), selectedIndex * -1);
                        // When a sale brings the count to 0, the category list is rebuilt and the
                        // old position kept; if that position is now past the end, it is clamped.
                        // Example: new list size 5 with position 5 sets value 7 to 4 and value 10
                        // to 1, giving position 4 + 0 × 1024 = 4.
                        if (BitUtil.getCount(ItemStock.getItemId(ItemStock.getPosition())) == 0) {
                            int position = ItemStock.getPosition();
                            ItemStock.buildCategoryList(cursor + 8 + 1);
                            ItemStock.position = position;
                            if (ItemStock.getListSize() <= ItemStock.getPosition()) {
                                BattleCommands.setValue(901, 7, (ItemStock.getListSize() - 1) % 1024);
                                BattleCommands.setValue(901, 10, (ItemStock.getListSize() - 1) / 1024 + 1);
                                ItemStock.position = BattleCommands.getValue(901, 7) + (BattleCommands.getValue(901, 10) - 1) * 1024;
                            }
                        }

                        BattleCommands.closeWindow(905, 920, 0);
                        BattleCommands.closeWindow(904, 918, 6);
                    }

                    // Both paths then open window 921 and redraw the list, window 2 and the
                    // category window 902.
                    BattleCommands.openWindow(921, 0, 0);
                    BattleCommands.refresh(901, false);
                    BattleCommands.refresh(2, false);
                    BattleCommands.setValue(902, 7, cursor);
                    BattleCommands.refresh(902, false);
                } else {
                    if (mode == 0) {
                        BattleCommands.closeWindow(905, 919, 0);
                    } else {
                        BattleCommands.closeWindow(905, 920, 0);
                    }

                    // No: only the confirmation closes, and the quantity window 904 stays open
                    // under it.
                    BattleCommands.restoreFocus();
                    Util.setLabels(3, 0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles the other request a window can send: 900 acts as choosing leave, 901 returns to the
     * mode menu with mode preselected, 904 closes the quantity window, and 905 acts as answering
     * No.
     */
    public static void onEventRequest(int eventId) {
        switch (eventId) {
            case 900:
                handleEvent(eventId, 2);
                break;
            case 901:
                BattleCommands.closeAll();
                BattleCommands.openWindow(900, 2, 910);
                BattleCommands.setValue(900, 7, mode);
                BattleCommands.refresh(900, false);
                Util.setLabels(35, 0);
                break;
            case 904:
                BattleCommands.closeTop();
                BattleCommands.restoreFocus();
                Util.setLabels(3, 0);
                break;
            case 905:
                handleEvent(eventId, 1);
                break;
            default:
                break;
        }

    }

    /**
     * The dialog is drawn only while no BattleCommands window is active.
     */
    public static void dispatchEvent(Painter painter) {
        BattleCommands.draw(painter);
        if (!BattleCommands.isActive()) {
            DialogManager.drawDialog(painter);
        }

    }

    /**
     * Always returns true; pendingState 1 makes updateState wait for the dialog scene first.
     */
    public static boolean start() {
        BattleCommands.loadMessages(ActorRegistry.loadFile("Message/ItemShopMessage.txt"));
        BattleCommands.setListeners(ShopController::handleEvent, ShopController::onEventRequest, ShopController::finishScene, null, ShopController::shiftCategory);
        BattleCommands.setList(901, ItemStock::rows, ItemStock::select);
        Util.setLabels(0, 0);
        DialogManager.setScene(75);
        pendingState = 1;
        return true;
    }

    /**
     * Returns true while waiting, then whether BattleCommands still has an active window.
     */
    public static boolean updateState() {
        boolean result = true;
        switch (pendingState) {
            case 1:
                if (!DialogManager.processState()) {
                    DialogManager.releaseButtons();
                    ItemStock.loadStock();
                    if (pendingMessage.length() > 0) {
                        BattleCommands.openWindow(926, 0, 0);
                    } else {
                        BattleCommands.openWindow(900, 2, 910);
                    }

                    pendingState = 0;
                }
                break;
            default:
                BattleCommands.update();
                result = BattleCommands.isActive();
        }

        return result;
    }

    /**
     * After message 926 the mode menu opens; after any other window the labels go back to those of
     * the list.
     */
    public static void finishScene(int eventId) {
        BattleCommands.closeTop();
        BattleCommands.restoreFocus();
        switch (eventId) {
            case 926:
                BattleCommands.openWindow(900, 2, 910);
                break;
            default:
                // back on the list: its Back again
                Util.setLabels(3, 0);
        }

    }

    // 0: trade allowed; otherwise the reason it is refused.
    public static int validateTrade(int itemRef) {
        // Checks run in order and the first failure wins. Buy is refused at 999 held plus
        // equipped, or when the price exceeds gold; a price equal to gold passes. Sell is refused
        // for an unsellable item, for gold already at 9999999 or more, for an item held only as
        // equipped, or for a sale that would go past 9999999: gold 9999990 and price 20 give
        // 10000010, code 6.
        if (mode == 0) {
            if (BitUtil.getCount(itemRef) + BitUtil.getEquippedCount(itemRef) >= 999) {
                return 1;
            }

            if (ItemStock.getBuyPrice(itemRef) > PartyData.gold) {
                return 2;
            }
        } else {
            if (!ItemStock.isSellable(itemRef)) {
                return 3;
            }

            if (PartyData.gold >= 9999999) {
                return 5;
            }

            if (BitUtil.getCount(itemRef) == 0 && BitUtil.getEquippedCount(itemRef) != 0) {
                return 4;
            }

            if (PartyData.gold + ItemStock.getSellPrice(itemRef) > 9999999) {
                return 6;
            }
        }

        return 0;
    }

}
