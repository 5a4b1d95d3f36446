package it.dorlatro.sdk.events;

/**
 * One event with an amount, sent by EventSender mode 3; the game reports a purchase as
 * (item name, price, "JPY").
 */
public final class Event {
    public final String name;
    public final int price;
    public final String currency;

    public Event(String name, int price, String currency) {
        this.name = name;
        this.price = price;
        this.currency = currency;
    }
}
