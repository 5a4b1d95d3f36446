/*
 * Turns the items of an item-list request into entries of ActorRegistry.entryList. Each item's
 * label is decoded into a kind and a data block, and a display label is built from them. The
 * outcome goes to DialogManager.dialogFlagM: 2 once every item is decoded, 3 on an exception or a
 * malformed payload, and negative values for error result codes.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import java.util.ArrayList;
import java.util.List;
import net.ixvatro.sqmk.android.lib.api.ItemInfo;
import net.ixvatro.sqmk.android.lib.api.ItemListRequest;
import net.ixvatro.sqmk.android.lib.core.RequestCallback;
import net.ixvatro.sqmk.android.lib.core.RequestDispatcher;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;

final class ItemListCallback implements RequestCallback {
	@Override
	public final void onError(final RequestHolder requestHolder,
			final Exception tr) {
		if (tr != null) {
			DialogManager.dialogFlagM = 3;
			return;
		}
		switch (RequestDispatcher.getResultCode(requestHolder)) {
		case 0: {
			int i = 0;
			final ItemListRequest request = (ItemListRequest) requestHolder
					.getRequestAs(ItemListRequest.class);
			List items;
			if (request == null) {
				items = new ArrayList();
			} else {
				items = request.items;
			}
			final EntryList entryList = ActorRegistry.entryList;
			// The list is sized to the item count before filling. i tracks the entry slot, so
			// entries line up with items by position.
			entryList.setSize(items.size());

			for (final ItemInfo itemInfo : (List<ItemInfo>) items) {
				final String title = itemInfo.title;
				final String subtitle = itemInfo.subtitle;
				final String label = itemInfo.label;
				entryList.entries[i] = new UrlBase64Decoder();
				final UrlBase64Decoder entry = entryList.entries[i];
				entry.name = title;
				entry.title = subtitle;
				entry.text = label;
				// payload: kind byte, data length, then the data bytes
				final byte[] decode = UrlBase64Decoder
						.decode(entry.text);
				// The 5-byte header must be present; otherwise flag 3 is set and the method
				// returns, leaving the remaining entries unfilled.
				if (decode == null || decode.length < 5) {
					DialogManager.dialogFlagM = 3;
					return;
				}
				entry.kind = ByteUtils.readUnsignedByte(decode, 0);
				int int1 = ByteUtils.readInt(decode, 1);
				// The declared length may not exceed the bytes after the header; for example, a
				// 12-byte decode allows at most 7.
				if (int1 > decode.length - 5) {
					DialogManager.dialogFlagM = 3;
					return;
				}
				// With a length of 0, no data array is allocated here.
				if (int1 > 0) {
					entry.data = null;
					entry.data = new byte[int1];
					ByteUtils.copyArray(entry.data, 0, decode, 5,
							int1);
				}
				final byte[] data = entry.data;
				String s;
				short n13;
				// Each kind reads its own layout from data. Kind 10 builds an id from bytes 0 and
				// 1 and takes its count from the short at offset 2. Kinds 30 and 31 take the count
				// from offset 0. Kinds 21 and 100 decode text whose length is byte 0, starting at
				// offset 1; kind 22 uses byte 2 and offset 3. Unknown kinds give a placeholder and
				// count 0.
				switch (entry.kind) {
				case 0:
					s = Util.formatWide(ByteUtils.readInt(data, 0)) + "Ｇ";
					n13 = 1;
					break;
				case 10: {
					final short uByte = ByteUtils.readUnsignedByte(data, 0);
					final short uByte2 = ByteUtils.readUnsignedByte(data, 1);
					n13 = ByteUtils.readShort(data, 2);
					s = BitUtil.itemName(BitUtil.makeId(uByte, uByte2));
					break;
				}
				case 20:
					s = Character
							.nameAt(ByteUtils.readUnsignedByte(data,
									0), ByteUtils.readUnsignedByte(
									data, 1));
					n13 = 1;
					break;
				case 21:
					s = ServerUtil.decodeSjis(
							data, 1,
							ByteUtils.readUnsignedByte(data, 0));
					n13 = 1;
					break;
				case 22:
					s = ServerUtil.decodeSjis(
							data, 3,
							ByteUtils.readUnsignedByte(data, 2));
					n13 = 1;
					break;
				case 30:
					s = "魔物のエサドリンク";
					n13 = ByteUtils.readShort(data, 0);
					break;
				case 31:
					s = "キメラのつばさ";
					n13 = ByteUtils.readShort(data, 0);
					break;
				case 100:
					s = ServerUtil.decodeSjis(
							data, 1,
							ByteUtils.readUnsignedByte(data, 0));
					n13 = 1;
					break;
				default:
					s = "？";
					n13 = 0;
					break;
				}
				entry.label = s;

				// Counts above 1 are appended after "×"; for example, count 3 gives the name, "×",
				// then formatWide(3).
				if (n13 > 1) {
					final String value = Util.formatWide(n13);
					entry.label += "×";
					entry.label += value;
				}
				++i;
			}

			DialogManager.dialogFlagM = 2;
			break;
		}
		case 6: {
			DialogManager.errorMessage = RequestDispatcher
					.getErrorMessage(requestHolder);
			DialogManager.dialogFlagM = -1;
			break;
		}
		case 9: {
			DialogManager.dialogFlagM = -2;
			break;
		}
		case 10: {
			DialogManager.dialogFlagM = -3;
			break;
		}
		default: {
			DialogManager.dialogFlagM = -4;
			break;
		}
		}
	}
}
