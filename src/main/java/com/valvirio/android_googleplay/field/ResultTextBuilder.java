/*
 * Turns a TileEntry's action sequence into display lines. update(t) consumes entries in order
 * until the first one timed after t, summing amounts per kind and index into counters.
 * makeResultText() must follow it, because it reuses that consumed prefix (itemCount) to merge
 * duplicates, order them, and split a tagged string at '@' into itemNames and lineCount.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class ResultTextBuilder {

    public String[] itemNames;
	public int lineCount;
    public ResultCounters counters = new ResultCounters();

    /**
     * Length of the prefix consumed by the last update(). delay is the time left until the first
     * unconsumed entry, or 0 if every entry was consumed.
     */
    public int itemCount;
    public int delay;

    public ResultTextBuilder() {}

    public final void update(TileEntry ts, int t) {
        // Accumulates the action results that take effect up to the given time
		ActionSequence rs = ts.itemTable;
		int n = rs.length;
        itemCount = 0;
        delay = 0;
        counters.clear();
		// Stops at the first entry later than t, so the delays are expected in ascending order.
		// For example, with delays {0, 5, 12} and t 7, two entries are consumed and delay becomes
		// 5. Kinds 1 and 3 ignore the index and sum into slot 0, and kinds outside 0..7 are still
		// counted.
		for(int i = 0; i < n; i++) {
			ActionEntry re = MapData.items[rs.indices[i]];
			int r = rs.delays[i];
            if(r > t)  {
				delay = r - t;
				break;
			}
            switch(re.kind) {
				case 0:
                    counters.kind0[re.index] += re.amount;
                    break;
				case 1:
                    counters.kind1[0] += re.amount;
                    break;
				case 2:
                    counters.kind2[re.index] += re.amount;
                    break;
				case 3:
                    counters.kind3[0] += re.amount;
                    break;
				case 4:
                    counters.kind4[re.index] += re.amount;
                    break;
				case 5:
                    counters.kind5[re.index] += re.amount;
                    break;
				case 6:
                    counters.kind6[re.index] += re.amount;
                    break;
				case 7:
                    counters.kind7[re.index] += re.amount;
                    break;
            }
            itemCount++;
        }
    }

	/** Generates result text from the accumulated information */
	public final void makeResultText(TileEntry ts) {
        // Clears the previous message
		ActionSequence rs = ts.itemTable;
		// Releases the previous lines. With nothing consumed, itemNames stays null and lineCount
		// 0.
		for(int i = 0; i < lineCount; i++)
			itemNames[i] = null;
		itemNames = null;
        lineCount = 0;
        if(itemCount <= 0) {
            return;
        }

		int[] idx = new int[itemCount];
		int[] cnt = new int[itemCount];
		for(int i = 0; i < itemCount; i++) {
			ActionEntry re = MapData.items[rs.indices[i]];
			// Kinds 0 and 1 are summed in update() but never produce a line.
			if(re.kind == 0) {
                idx[i] = -1;
			} else if(re.kind == 1) {
                idx[i] = -1;
			} else {
                idx[i] = i;
            }
			cnt[i] = 1;
		}
        // Pairwise exchange sort by group, then kind, then index, with cnt moving alongside idx.
        // When all three match, the later entry is discarded and the earlier one's cnt grows. For
        // example, two kind-5 entries with the same index become one line that shows a count of 2.
        for(int i = 0; i < itemCount; i++) {
			for(int j = i + 1; j < itemCount; j++) {
				if(idx[i] < 0 || idx[j] < 0) {
                    continue;
                }
				ActionEntry re1 = MapData.items[rs.indices[idx[i]]];
				ActionEntry re2 = MapData.items[rs.indices[idx[j]]];
				if(re1.group > re2.group) {
					int tmp = idx[i];
                    idx[i] = idx[j];
                    idx[j] = tmp;
					tmp = cnt[i];
                    cnt[i] = cnt[j];
                    cnt[j] = tmp;
				} else if(re1.group == re2.group) { 
					if(re1.kind > re2.kind) {
						int tmp = idx[i];
                        idx[i] = idx[j];
                        idx[j] = tmp;
						tmp = cnt[i];
                        cnt[i] = cnt[j];
                        cnt[j] = tmp;
					} else if(re1.kind == re2.kind) {
						if(re1.index > re2.index) {
							int tmp = idx[i];
                            idx[i] = idx[j];
                            idx[j] = tmp;
							tmp = cnt[i];
                            cnt[i] = cnt[j];
                            cnt[j] = tmp;
						} else if(re1.index == re2.index) {
                            idx[j] = -1;
                            cnt[i]++;
                        }
                    }
                }
            }
        }
		String s = "";
		int g = -1;
		for(int i = 0; i < itemCount; i++) {
			if(idx[i] < 0)
				continue;
			ActionEntry re = MapData.items[rs.indices[idx[i]]];
			// The entries are sorted by group, so each group heading is emitted once, before its
			// first item.
			if(g != re.group) {
				g = re.group;
				s = s + "・";
				s = s + MapData.names[g];
				s = s + "@";
            }
			s = s + "<CY>";
			s = s + "　：";
			// Kinds 2, 3, 5 and 7 show the merged entry count, while kinds 4 and 6 show the summed
			// amount from counters. Other kinds get only the prefix.
			switch(re.kind) {
				case 2:
					s = s + Util.formatWide(cnt[i]);
					s = s + "段階アップ";
                    break;
				case 3:
					s = s + "会心確率";
					s = s + "<CN>@<CY>　　";
					s = s + Util.formatWide(cnt[i]);
					s = s + "段階アップ";
                    break;
				case 4:
					s = s + MapData.EQUIPMENT_TYPE_NAMES[re.index];
					s = s + "カテゴリ";
					s = s + "<CN>@<CY>　　";
					s = s + "装備数＋";
					s = s + Util.formatWide(counters.kind4[re.index]);
                    break;
				case 5:
					s = s + ItemData.get(re.index).name;
					s = s + "<CN>@<CY>　　";
					s = s + "威力";
					s = s + Util.formatWide(cnt[i]);
					s = s + "段階アップ";
                    break;
				case 6:
					s = s + ItemData.get(re.index).name;
					s = s + "<CN>@<CY>　　";
					s = s + "消費ＭＰ－";
					s = s + Util.formatWide(counters.kind6[re.index]);
                    break;
				case 7:
					s = s + MapData.FAMILY_NAMES[re.index];
					s = s + "への攻撃";
					s = s + "<CN>@<CY>　　";
					s = s + "威力";
					s = s + Util.formatWide(cnt[i]);
					s = s + "段階アップ";
                    break;
            }
			s = s + "<CN>@";
        }
		int p = 0;
		int q = 0;
        while((p = s.indexOf('@', p)) >= 0) {
            lineCount++;
            p++;
        }
        lineCount++;

        itemNames = new String[lineCount];
        p = 0;
		int r = 0;
		// The first lineCount - 1 lines each end at an '@'. The last line runs to the end of the
		// string.
		for(r = 0; r < lineCount - 1; r++) {
            q = s.indexOf('@', p);
            itemNames[r] = s.substring(p, q);
            p = q + 1;
        }
        itemNames[r] = s.substring(p, s.length());
    }
}
