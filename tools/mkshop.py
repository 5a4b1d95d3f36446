#!/usr/bin/env python3
"""Writes src/main/assets/ItemShop.bin, the item shop's stock (DialogManager.loadItemShopBin): a
short count, then per item its category and number bytes, then the shopkeeper's news as a
length-prefixed text (none: the shop opens on its mode menu). The stock: items 0 and 1 of
category 9, the first category the shop buys back."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'ItemShop.bin')
with open(OUT, 'wb') as f:
    f.write(struct.pack('>h', 2) + bytes([9, 0, 9, 1]) + struct.pack('>h', 0))
