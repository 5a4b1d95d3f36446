package com.valvirio.android_googleplay.field;

/**
 * The boss quest result: the query setbossquestresult sends, the two texts of its reply with their
 * lengths, and the scene dialog 8 leaves for (none, then 102).
 */
final class QuestState
{
    public static int sceneId;
    public static int nextScene;
    public static String resultQuery;
    public static short firstLength;
    public static String firstText;
    public static short secondLength;
    public static String secondText;
}
