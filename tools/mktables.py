#!/usr/bin/env python3
"""Writes the start-up tables GameData's init loads into src/main/assets/: Item.bin (BitUtil.load),
Monster.bin (Character.initCharacters), Skill.bin (ItemData.load), Exp.bin (the experience per
growth type and level, GameData.loadRows), Recovery.bin (per building and level the minutes a play
takes to refill, Util.recoverStamina reads building 1's; GameData.loadRows), Building.bin (GameData.loadBuildings), MapData.bin
(MapData.load, the farm's tile table), Quest.bin (GameData.loadQuests) and Mission.bin (StageData.loadSections and loadItems, through
ActorRegistry.sharedBuffer).

Run from the repository root: python3 tools/mktables.py. Its output is committed as it is. All
big-endian; strings are a u16 length and Shift_JIS bytes. Placeholder content, a few entries each,
matching the shipped shop (ItemShop.bin: category 9) and recipes (recipe.bin: category 0).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')


def text(s):
    b = s.encode('shift_jis')
    return struct.pack('>H', len(b)) + b


def item(name, price, kind=-1, code=0, rank=0, stats=(0,) * 6):
    """name, s8 kind (equipment type, -1 none), u8 type code, u8 rank, six s16 stats (strength,
    stamina, agility, intelligence, vitality, spirit), u16 price, s8 icon (-1 none), s8 level
    bonus, 20 s8 flag bonuses, u16 status bits, u8 their chance."""
    return (text(name) + struct.pack('>bBB6hHbb', kind, code, rank, *stats, price, -1, 0)
            + bytes(20) + struct.pack('>HB', 0, 0))


# Items by category: category 0 the alchemy items, 9 the shop's.
ITEMS = {0: [item('Leaf', 2), item('Herb', 8), item('Potion', 30, rank=1), item('Elixir', 90, rank=2)],
         9: [item('Medicine', 8), item('Antidote', 10)]}


def monster(kind, index, name, level=1):
    """u8 kind, u8 number in the kind, name, 8 base bytes (level, growth type, attack, defence,
    speed, magic, luck, mind), two skills, seed, 5 flag bytes, level, rank, 5 bonuses, 2 bytes of
    15 learn bits, description."""
    return (bytes([kind, index]) + text(name) + bytes([1, 0, 5, 5, 5, 5, 5, 5]) + bytes([0, 0, 0])
            + bytes(5) + bytes([level, 0]) + bytes(5) + bytes(2) + text(''))


# Monsters grouped by kind in ascending order, numbered from 0 within each kind; each kind of the
# starter pick's six (MonsterSelectScene.selectTable: kind, number) runs up to its number.
NAMES = {0: ['Slime', 'Bubble'], 1: ['Drake', 'Wyvern'], 2: ['Golem']}
for kind, number in [(0, 1), (1, 12), (8, 5), (7, 4), (6, 10), (3, 12)]:
    names = NAMES.setdefault(kind, [])
    names += ['Monster %d-%d' % (kind, n) for n in range(len(names), number + 1)]
MONSTERS = [monster(kind, n, name) for kind in sorted(NAMES) for n, name in enumerate(NAMES[kind])]

# Skill 0, the plain attack every monster's first command is (BattleActor: BattleBehavior.create(0)):
# target kind (typeA) 2, one opponent, no resist type or hit table row (-1). The template's two
# skills and an empty monster's learned slots point at it too.
SKILLS = [bytes([0]) + text('Attack') + struct.pack('>hbbbbhhibbbbbbbb', 0, 0, 2, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1)
          + text('')]

# Experience to the next level, levels 0 to 98, for growth type 0.
EXP = [[10 * (level + 1) * (level + 1) for level in range(99)]]

# The five buildings: per level the value it gives (PartyData.getSlotValue: building 1's is the
# stamina cap), its gold cost and three materials (category, number; 0, -1 none).
NO_MATERIALS = [(0, -1)] * 3
BUILDINGS = [[(3, 0), (4, 500), (5, 1000)], [(100, 0), (150, 500), (200, 1000)], [(3, 0), (6, 500), (9, 1000)],
             [(1, 0), (2, 500), (3, 1000)], [(1, 0), (2, 500), (3, 1000)]]

# Per building and level, the minutes one play takes to refill (only building 1's are read).
RECOVERY = [[30, 20, 10]] * len(BUILDINGS)

# The quests: per quest whether the time check may draw it as a dark quest, its character id and
# its time in minutes; then the flags per area (25) and quest level (the dark quest's is 0): low 7
# bits its type, 0x80 done.
QUESTS = [(1, 0, 60)]
QUEST_FLAGS = [[0] for area in range(25)]

# The farm's tile table: width, height, layer and name counts (u16), all 0: no tiles.
FARM = bytes(8)

# Both mission readers read the one buffer, the sections from byte 0 and the items after three
# bytes, so the plainest layout both parse is no sections and no items.
MISSIONS = bytes(5)

# The items' info texts (TextInfo.load): entry and string counts (u16), both 0: every item shows
# the unknown text.
ITEM_INFO = bytes(4)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


sizes = [len(ITEMS.get(c, [])) for c in range(max(ITEMS) + 1)]
write('Item.bin', bytes([len(sizes)]) + bytes(sizes) + b''.join(r for c in sorted(ITEMS) for r in ITEMS[c]))
write('Monster.bin', struct.pack('>H', len(MONSTERS)) + b''.join(MONSTERS))
write('Skill.bin', struct.pack('>H', len(SKILLS)) + b''.join(SKILLS))
write('Exp.bin', struct.pack('>HH', len(EXP), len(EXP[0])) + b''.join(struct.pack('>i', e) for row in EXP for e in row))
write('Recovery.bin', struct.pack('>HH', len(RECOVERY), len(RECOVERY[0])) + b''.join(struct.pack('>i', m) for row in RECOVERY for m in row))
write('Building.bin', bytes([len(BUILDINGS)]) + b''.join(
    bytes([len(levels)]) + b''.join(struct.pack('>ii', value, cost) + b''.join(struct.pack('>Bb', *m) for m in NO_MATERIALS)
                                    for value, cost in levels) for levels in BUILDINGS))
write('Quest.bin', struct.pack('>H', len(QUESTS)) + b''.join(struct.pack('>BHi', *q) for q in QUESTS)
      + bytes([len(QUEST_FLAGS), len(QUEST_FLAGS[0])]) + b''.join(bytes(levels) for levels in QUEST_FLAGS))
write('MapData.bin', FARM)
write('Mission.bin', MISSIONS)
write('ItemInfo.bin', ITEM_INFO)
