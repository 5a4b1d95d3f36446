package com.valvirio.android_googleplay.field;

final class MapBlock extends BlockParser {
    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int pos = offset;
        // compressFlag 2 or higher skips 33 bytes ahead of the tables.
        if (compressFlag >= 2) {
            pos += 33;
        }
        // Each table reads with change notification off, then turns it back on. readFrom returns
        // the bytes consumed, which advances the position.
        ActorRegistry.tableA.notifyOnChange = false;
        int pos2 = pos + ActorRegistry.tableA.readFrom(data, pos);
        ActorRegistry.tableA.notifyOnChange = true;
        ActorRegistry.tableB.notifyOnChange = false;
        int pos3 = pos2 + ActorRegistry.tableB.readFrom(data, pos2);
        ActorRegistry.tableB.notifyOnChange = true;
        ActorRegistry.tableC.notifyOnChange = false;
        int pos4 = pos3 + ActorRegistry.tableC.readFrom(data, pos3);
        ActorRegistry.tableC.notifyOnChange = true;
        for (int i = 0; i < 4; i++) {
            ActorRegistry.tableD[i].notifyOnChange = false;
            pos4 += ActorRegistry.tableD[i].readFrom(data, pos4);
            ActorRegistry.tableD[i].notifyOnChange = true;
        }
        // The layer and tile index are rebuilt only after every table has been read. The party
        // monsters' stats take the layer bonuses, so they are recalculated from the new layers.
        MapData.updateLayer(0, ActorRegistry.tableA);
        MapData.updateLayerStats(0);
        MapData.rebuildTileIndex();
        for (int slot = 0; slot < ActorRegistry.partyCount; slot++) {
            EquipMenu.recalcStats(ActorRegistry.party[slot].character);
        }
        return pos4;
    }
}
