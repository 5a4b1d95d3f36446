/*
 * Plain record of one combatant's text fields, scalar stats and three-element stat arrays, with no
 * behavior of its own; skills and the string array entries start null.
 */
package com.valvirio.android_googleplay.field;

class CombatantData {
    public String name;
    public String title;
    public String subtitle;
    public String icon;
    public String flavor;

    public int rank;
    public int exp;
    public int level;
    public int hp;
    public int mp;

    public int[] atk = new int[3];
    public int[] def = new int[3];
    public int[] agi = new int[3];
    public int[] mag = new int[3];
    public int[] res = new int[3];
    public int[] hit = new int[3];
    public int[] eva = new int[3];
    public int[] elements = new int[2];
    public int[] statuses = new int[2];

    public String[] skills;
    public String[] names = new String[3];
    public String[] descriptions = new String[3];
    public int[] spells = new int[3];
    public String[] effects = new String[3];

    /**
     * The byte argument is ignored; it only forwards to the no-argument constructor.
     */
    CombatantData(byte b) {
        this();
    }

    CombatantData() {
        super();
    }
}
