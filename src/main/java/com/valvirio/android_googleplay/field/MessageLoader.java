/*
 * Static state for loading, stepping and tearing down the field widget's message set. loadMessages
 * reads Message/FieldWidgetMessage.txt into BattleCommands and StageData. updateMessages advances
 * BattleCommands on each call and records whether it is done. unloadMessages closes and releases
 * it.
 */
package com.valvirio.android_googleplay.field;

final class MessageLoader
{
    public static int messageStage;
    public static int messageIndex;
    public static int messageCount;
    static boolean loaded;
    
    public static boolean loadMessages()
    {
        boolean flag = false;
        byte[] buf = ActorRegistry.loadFile( "Message/FieldWidgetMessage.txt" );
        
        // If the file is missing, it shows the first error message and returns false without
        // touching BattleCommands.
        if( buf == null )
        {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
        }
        else
        {
            BattleCommands.load( buf );
            // Section and item data come from ActorRegistry.sharedBuffer, not from buf.
            StageData.loadSections( ActorRegistry.sharedBuffer );
            StageData.loadItems( ActorRegistry.sharedBuffer );
            
            if( FieldMap.checkOption( 0, 94, 3 ) )
                BattleCommands.open( 1450, 0, 0 );
            
            loaded = false;
            flag = true;
        }
        
        return flag;
    }
    
    public static void unloadMessages()
    {
        BattleCommands.close();
        BattleCommands.release();
        loaded = false;
    }
    
    public static boolean updateMessages()
    {
        boolean flag = true;
        
        BattleCommands.update();
        
        // Only stage 0 waits on isFinished; any other stage reports true after one update.
        if( messageStage == 0 )
            flag = BattleCommands.isFinished();
        
        // the field reads it back through isLoaded: the widget holds the field while it shows
        loaded = flag;
        return flag;
    }
    
    public static boolean isLoaded()
    {
        return loaded;
    }
}
