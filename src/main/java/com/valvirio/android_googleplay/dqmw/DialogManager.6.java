package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;

final class DialogManager {

    /** Format version of the save data; some sections are read only below certain versions. */
    private static int formatVersion;

    /**
     * Together with formatVersion, this decides which optional sections loadRecords expects in the
     * data.
     */
    private static boolean busy;

    public static int loadStep;

    public static int cursorIndex;

    private static int requestCode;

    /**
     * Reads the save-data sections in order. Returns true if every section was read
     * and the data reached expectedLen.
     */
    private static boolean loadRecords(byte[] data, int expectedLen, int mode) {
        LoadState.modified = false;
        SaveFields saveFields = new SaveFields();
        // The checksum is checked from offset 8. The header fields below sit at fixed offsets,
        // whatever the name lengths.
        int pos = 8;

        if (!verifyChecksum(data, pos)) {
            pos = -1;
        } else {
            ByteUtils.readUnsignedByte(data, 8);
            ByteUtils.readInt(data, 9);

            // Each name has a length byte just before its text: offset 13 for the text at 14, and
            // offset 24 for the text at 25.
            saveFields.primaryName = DeviceInfo.decodeSjis(data, 14, ByteUtils.readUnsignedByte(data, 13));
            saveFields.secondaryName = DeviceInfo.decodeSjis(data, 25, ByteUtils.readUnsignedByte(data, 24));

            saveFields.value35 = ByteUtils.readByte(data, 35);
            saveFields.value36 = ByteUtils.readByte(data, 36);
            saveFields.value37 = ByteUtils.readByte(data, 37);
            saveFields.value38 = ByteUtils.readByte(data, 38);
            saveFields.value39 = ByteUtils.readByte(data, 39);
            saveFields.value40 = ByteUtils.readByte(data, 40);
            saveFields.value41 = ByteUtils.readByte(data, 41);
            // Offset 42 is not read, and the sections start at 43.
            pos = 43;
        }

        if (pos < 0) {
            return false;
        }

        // These are assigned before any section below is read, so they keep the new values even
        // when a later section returns false.
        CharacterTraits.primaryName = saveFields.primaryName;
        CharacterTraits.secondaryName = saveFields.secondaryName;
        CharacterTraits.value35 = saveFields.value35;
        CharacterTraits.value36 = saveFields.value36;
        CharacterTraits.value37 = saveFields.value37;
        CharacterTraits.value38 = saveFields.value38;
        CharacterTraits.value39 = saveFields.value39;
        CharacterTraits.value40 = saveFields.value40;
        CharacterTraits.value41 = saveFields.value41;

        SystemBlockReader systemReader = new SystemBlockReader();
        // Every reader takes the offset where the previous section ended and returns the next one,
        // or a negative value on failure. The calls must stay in this order because nothing in the
        // data marks where a section starts.
        int nextPos = systemReader.read("[1]:システム", data, pos, mode);
        if (nextPos < 0) {
            return false;
        }

        // The five sections gated by this same test (2, 7, 8, 20 and 34) are either all present or
        // all absent for a given busy, formatVersion and mode. Any non-zero mode reads them
        // whatever the version.
        if ((busy && formatVersion < 3) || mode != 0) {
            SettingsReader settingsReader = new SettingsReader();
            nextPos = settingsReader.read("[2]:プレイヤーステータス", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        TableReader table4Reader = new TableReader();
        nextPos = table4Reader.read("[3]:エリア達成度", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        MatrixReader matrixReader = new MatrixReader();
        nextPos = matrixReader.read("[4]:闘技場派遣モンスターデータ", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        ItemListReader itemListReader = new ItemListReader();
        nextPos = itemListReader.read("[5]:牧場モンスターデータ", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        ItemBlockReader itemBlockReader = new ItemBlockReader();
        nextPos = itemBlockReader.read("[6]:魔物預かり所モンスターデータ", data, nextPos, 0);
        if (nextPos < 0) {
            return false;
        }

        if ((busy && formatVersion < 3) || mode != 0) {
            FlagCountReader flagCountReader = new FlagCountReader();
            nextPos = flagCountReader.read("[7]:所持アイテムデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            BitFlagReader bitFlagReader = new BitFlagReader();
            nextPos = bitFlagReader.read("[8]:錬金アイテム作成フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        GridReader gridReader = new GridReader();
        nextPos = gridReader.read("[9]:モンスター図鑑", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        // Section 10 uses the same gate as the others, but mode 1 always skips it. So mode 1 data
        // carries no section 10 bytes between sections 9 and 11.
        if (((busy && formatVersion < 3) || mode != 0) && mode != 1) {
            BattleInterruptReader interruptReader = new BattleInterruptReader();
            nextPos = interruptReader.read("[10]:バトル中断データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        FieldFlagReader fieldFlagReader = new FieldFlagReader();
        nextPos = fieldFlagReader.read("[11]:フィールドフラグ（イベント進行）", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        SeedMedalIdReader seedMedalReader = new SeedMedalIdReader();
        nextPos = seedMedalReader.read("[12]:獲得した幻の錬金レシピID", data, nextPos);
        if (nextPos < 0) {
            return false;
        }

        ItemBlockReader itemBlockReader2 = new ItemBlockReader();
        nextPos = itemBlockReader2.read("[13]:魔物預かり所モンスターデータ", data, nextPos, 15);
        if (nextPos < 0) {
            return false;
        }

        if (mode == 0) {
            BufferStateReader bufferReader = new BufferStateReader();
            nextPos = bufferReader.read("[15]:ランクアップバトル再戦相手", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            ObjectListReader objectListReader = new ObjectListReader();
            nextPos = objectListReader.read("[16]:牧場モンスターデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            if (busy && formatVersion < 13) {
                StepTableReader stepTableReader = new StepTableReader();
                nextPos = stepTableReader.read("[17]:バージョン１０３用所持アイテムデータ", data, nextPos);
                if (nextPos < 0) {
                    return false;
                }
            }

            BitmapFlagReader bitmapFlagReader = new BitmapFlagReader();
            nextPos = bitmapFlagReader.read("[18]:バージョン１０３用錬金アイテム作成フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            GlobalStateReader globalStateReader = new GlobalStateReader();
            nextPos = globalStateReader.read("[19]:バージョン１０４汎用", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        if ((busy && formatVersion < 3) || mode != 0) {
            ByteBlockReader byteBlockReader = new ByteBlockReader();
            nextPos = byteBlockReader.read("[20]:クエスト結果使用フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        if (mode == 0) {
            HeaderCopier headerCopier = new HeaderCopier();
            nextPos = headerCopier.read("[37]:バージョン１０３用クエスト結果使用フラグ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        int i = 0;
        while (i < 12) {
            SectionReader sectionReader = new SectionReader();
            // Labels run from [21] to [32], while the index passed runs from 0 to 11. The later
            // quest-result loop continues this index at 12.
            nextPos = sectionReader.read("[" + (i + 21) + "]:クエスト結果データ", data, nextPos, i);
            if (nextPos < 0) {
                return false;
            }
            i++;
        }

        if ((busy && formatVersion < 3) || mode != 0) {
            EffectDataReader effectReader = new EffectDataReader();
            nextPos = effectReader.read("[34]:VU関連", data, nextPos, mode);
            if (nextPos < 0) {
                return false;
            }
        }

        if (mode == 0) {
            HeaderReader headerReader2 = new HeaderReader();
            nextPos = headerReader2.read("[35]:バージョン１０３用プレイヤーステータス", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            SaveDataReaderA saveA2 = new SaveDataReaderA();
            nextPos = saveA2.read("[36]:バージョン１０３用バトル中断データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            FullSaveReader fullSaveReader = new FullSaveReader();
            nextPos = fullSaveReader.read("[39]:バージョン１０３用VU関連", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        int i2 = 0;
        // With a non-zero mode, at most 20 areas are read. An area whose section id is negative
        // has no data, so it is passed over without moving nextPos.
        while (i2 < GameData.areaCount && (mode == 0 || i2 < 20)) {
            if (GameData.areaSectionIds[i2] >= 0) {
                TableReader2 table2Reader = new TableReader2();
                nextPos = table2Reader.read("[" + ((int) GameData.areaSectionIds[i2]) + "]:エリア" + (i2 + 1) + "クエストデータ", data, nextPos, i2);
                if (nextPos < 0) {
                    return false;
                }
            }
            i2++;
        }

        if (mode == 0) {
            int i3 = 65;
            while (i3 <= 69) {
                ItemBlockReader itemBlockReader3 = new ItemBlockReader();
                // Slot offsets go up in steps of 15. Sections 6 and 13 used 0 and 15, so [65] gets
                // 30 and [69] gets 90.
                nextPos = itemBlockReader3.read("[" + i3 + "]:魔物預かり所モンスターデータ", data, nextPos, ((i3 - 65) + 2) * 15);
                if (nextPos < 0) {
                    return false;
                }
                i3++;
            }

            int i4 = 70;
            while (i4 <= 86) {
                SectionReader sectionReader2 = new SectionReader();
                // Labels [70] to [86] map to indices 12 to 28, continuing after the 0 to 11 used
                // by sections [21] to [32].
                nextPos = sectionReader2.read("[" + i4 + "]:クエスト結果データ", data, nextPos, (i4 - 70) + 12);
                if (nextPos < 0) {
                    return false;
                }
                i4++;
            }
        }

        if (mode == 0) {
            ExtendedItemDataReader extendedItemDataReader = new ExtendedItemDataReader();
            nextPos = extendedItemDataReader.read("[141]:拡張アイテムデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            MissionDataReader missionDataReader = new MissionDataReader();
            nextPos = missionDataReader.read("[142]:ミッションデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            TreasureDataReader treasureDataReader = new TreasureDataReader();
            nextPos = treasureDataReader.read("[144]:宝珠データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            ActorStateReader actorStateReader = new ActorStateReader();
            nextPos = actorStateReader.read("[147]:決闘情報", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            ScriptTableReader scriptTableReader = new ScriptTableReader();
            nextPos = scriptTableReader.read("[150]:所持アイテムヘッダデータ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }

            int i5 = 0;
            while (i5 < 2) {
                SpriteIndexReader spriteIndexReader = new SpriteIndexReader();
                nextPos = spriteIndexReader.read("[" + (i5 + 151) + "]:所持アイテム数データ", data, nextPos, i5);
                if (nextPos < 0) {
                    return false;
                }
                i5++;
            }

            BitUtil.refresh();
        }

        if (mode == 0) {
            if (busy && formatVersion < 13) {
                NamedEntryReader namedEntryReader = new NamedEntryReader();
                nextPos = namedEntryReader.read("[200]:GooglePlay用データ", data, nextPos);
                if (nextPos < 0) {
                    return false;
                }
            }

            NamedEntryWithIdReader namedEntryWithIdReader = new NamedEntryWithIdReader();
            nextPos = namedEntryWithIdReader.read("[201]:課金処理データ", data, nextPos);
            if (nextPos < 0) {
                return false;
            }
        }

        if (mode == 0) {
            for (int i6 = 210; i6 <= 223; i6++) {
                ItemBlockReader itemBlockReader4 = new ItemBlockReader();
                // This continues the same 15-step sequence after [69] at 90. [210] gets (0+7)*15 =
                // 105 and [223] gets (13+7)*15 = 300.
                nextPos = itemBlockReader4.read("[" + i6 + "]:魔物預かり所モンスターデータ", data, nextPos, ((i6 - 210) + 7) * 15);
                if (nextPos < 0) {
                    return false;
                }
            }
        }

        LoadState.sectionName = "";
        // Even if every section parsed, the result is false when fewer than expectedLen bytes were
        // consumed. handleModified and finish run only on success.
        if (nextPos >= expectedLen) {
            if (LoadState.modified) {
                GameData.handleModified();
            }
            LoadFinisher.finish();
            return true;
        }
        return false;
    }

    /**
     * Skips the name whose length byte is at offset 12 and three records of a length byte,
     * text and 90 further bytes; returns the offset after them.
     */
    private static int getDataEnd(byte[] data) {
        // Example: byte 12 = 5 gives startPos 18. Byte 18 = 4 then gives 23. A first record with
        // length byte 2 ends at 23 + 1 + 2 + 90 = 116.
        int startPos = ByteUtils.readUnsignedByte(data, 12) + 13;

        int nameLen = ByteUtils.readUnsignedByte(data, startPos) + (startPos + 1);

        for (int i = 0; i < 3; i++) {
            short fieldLen = ByteUtils.readUnsignedByte(data, nameLen);
            nameLen++;
            nameLen = fieldLen + nameLen + 90;
        }

        return nameLen;
    }

    /**
     * True only while requestCode is 0.
     */
    public static boolean isUnlocked() {
        return requestCode == 0;
    }

    /** Re-encodes the six length-prefixed strings from offset 19 and keeps the rest of the data. */
    private static byte[] rewriteStrings(byte[] data, int dataLen) {
        // Works in two passes. The first decodes each UTF-8 string and adds up its Shift_JIS
        // length to size the output. The second writes the re-encoded strings.
        byte[] sjisLenBuf = new byte[4];

        short strLen = ByteUtils.readUnsignedByte(data, 19);
        String str = DeviceInfo.decodeUtf8(data, 20, strLen);
        DeviceInfo.encodeSjis(str);
        int convertedEnd = DeviceInfo.encodeSjis(str).length + 20;
        // This skips the first string and the two bytes after it, so currentPos lands on the
        // length byte of the second string.
        int currentPos = strLen + 20 + 2;
        int totalLen = convertedEnd + 2;
        for (int i = 0; i < 5; i++) {
            short len = ByteUtils.readUnsignedByte(data, currentPos);
            currentPos++;
            totalLen++;
            String entry = DeviceInfo.decodeUtf8(data, currentPos, len);
            currentPos += len;
            DeviceInfo.encodeSjis(entry);
            totalLen += DeviceInfo.encodeSjis(entry).length;
        }

        byte[] output = new byte[totalLen + 19];

        // The first 19 bytes are copied unchanged, and the first length byte goes at offset 19.
        ByteUtils.copyArray(output, 0, data, 0, 19);

        short strLen2 = ByteUtils.readUnsignedByte(data, 19);
        str = DeviceInfo.decodeUtf8(data, 20, strLen2);
        // srcPos follows the input, and dstPos follows the output. The two differ once a
        // re-encoded string changes length.
        int srcPos = strLen2 + 20;

        byte[] sjisBytes = DeviceInfo.encodeSjis(str);

        // Encode string length as single byte prefix
        int prefixLen = DeviceInfo.encodeSjis(str).length;
        GameHelper.putInt(sjisLenBuf, 0, prefixLen);
        ByteUtils.copyArray(output, 19, sjisBytes.length >= 0 ? sjisLenBuf : sjisLenBuf, 0, 1);

        // Copy string data
        ByteUtils.copyArray(output, 20, sjisBytes, 0, prefixLen);
        int dstPos = prefixLen + 20;

        // Copy the two bytes that follow the string
        ByteUtils.copyArray(output, dstPos, data, srcPos, 2);

        // This counts the input bytes after the two bytes that follow the first string. Example:
        // dataLen 100 and strLen2 10 give 100 - 19 - 1 - 10 - 2 = 68. Each of the five entries
        // then subtracts its length byte and its text.
        int remaining = dataLen - 19 - 1 - strLen2 - 2;
        srcPos += 2;
        dstPos += 2;

        // Convert the five following strings
        for (int i = 0; i < 5; i++) {
            short entryLen = ByteUtils.readUnsignedByte(data, srcPos);
            srcPos++;
            remaining--;

            str = DeviceInfo.decodeUtf8(data, srcPos, entryLen);
            srcPos += entryLen;
            remaining -= entryLen;

            sjisBytes = DeviceInfo.encodeSjis(str);
            prefixLen = DeviceInfo.encodeSjis(str).length;
            GameHelper.putInt(sjisLenBuf, 0, prefixLen);
            // Each entry keeps its one-byte length prefix, now holding the Shift_JIS length
            // instead of the UTF-8 one.
            ByteUtils.copyArray(output, dstPos, sjisLenBuf, 0, 1);
            dstPos++;
            ByteUtils.copyArray(output, dstPos, sjisBytes, 0, prefixLen);
            dstPos += prefixLen;
        }

        // Copy remaining raw bytes
        ByteUtils.copyArray(output, dstPos, data, srcPos, remaining);

        return output;
    }

    /**
     * Skips the name whose length byte is at offset 11 and three records of a length byte,
     * text and 90 further bytes; returns the offset after them.
     */
    private static int getDataEndAlt(byte[] data) {
        // Same walk as getDataEnd, one byte earlier. Example: byte 11 = 5 gives startPos 17, and
        // byte 17 = 4 gives 22 before the three records.
        int startPos = ByteUtils.readUnsignedByte(data, 11) + 12;
        int nameLen = ByteUtils.readUnsignedByte(data, startPos) + (startPos + 1);
        for (int i = 0; i < 3; i++) {
            short fieldLen = ByteUtils.readUnsignedByte(data, nameLen);
            nameLen++;
            nameLen = fieldLen + nameLen + 90;
        }
        return nameLen;
    }
}
