#!/usr/bin/env python3
"""Writes the small field the game's field code (FieldMap) loads into src/main/assets/Field/, and
the quest screens' image packs (src/main/assets/QuestOrder/) a field script opens, and the character
sprite archive (src/main/assets/CharacterMake.bin) the player's animation draws.

Run from the repository root: python3 tools/mkfield.py. Its output is committed as it is; the
formats are the ones FieldMap.loadFieldData, loadStrings, loadMessages and loadMap read (all
big-endian, text Shift_JIS). The art is placeholder: one solid shape per image (the plays
panel's cells, src/main/assets/panel.png, each with its word; a character's layer, two bands).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'Field')


def png(w, h, colours, pixel):
    """An indexed-colour PNG (the chip and palette readers need PLTE); pixel(x, y) is an index."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in colours)) + chunk(b'tRNS', bytes([0] + [255] * (len(colours) - 1)))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def solid(w, h, colour):
    return png(w, h, [(0, 0, 0), colour], lambda x, y: 1)


def pack(groups):
    """Util.extractEntry's pack: u16 group count, u16 count per group, start offsets + end, data."""
    entries = [e for g in groups for e in g]
    head = struct.pack('>H', len(groups)) + b''.join(struct.pack('>H', len(g)) for g in groups)
    pos = len(head) + 4 * (len(entries) + 1)
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return head + b''.join(struct.pack('>I', o) for o in offsets) + b''.join(entries)


def sjis(s):
    return s.encode('shift_jis')


def strings(words):
    """loadStrings' table: int count, count + 1 int offsets from the table's start, the strings."""
    data = [sjis(w) for w in words]
    pos = 4 + 4 * (len(data) + 1)
    offs = []
    for d in data:
        offs.append(pos)
        pos += len(d)
    offs.append(pos)
    return struct.pack('>I', len(data)) + b''.join(struct.pack('>I', o) for o in offs) + b''.join(data)


def messages(texts):
    return b''.join(struct.pack('>H', len(sjis(t))) + sjis(t) for t in texts)


def anb_one_node(w, h):
    """An AnimatedSprite (load): 1 image, 1 node of w x h from image 0, 1 sequence of 1 frame."""
    return (bytes([1, 0, 1]) + struct.pack('>hhhhB', 0, 0, w, h, 0)
            + bytes([1, 0, 0, 1]) + bytes([1, 1, 0]) + bytes([0]) + struct.pack('>hh', -w // 2, -h // 2) + bytes([0, 255]))


def command(op, *data):
    """A script entry: opcode, length n, n bytes (loadMap)."""
    body = bytes(data)
    return bytes([op, len(body)]) + body


def obj(kind, x, y, w, h, action, script):
    """A 33-byte map object ([1..4] x, y, w, h in cells, [5] kind, [6] 0 = always shown,
    [21] action for kind 1), then u16 command count and the commands."""
    rec = bytearray(33)
    rec[0] = 1
    rec[1:5] = bytes([x, y, w, h])
    rec[5] = kind
    rec[21] = action
    return bytes(rec) + struct.pack('>H', len(script)) + b''.join(script)


def door(x, y, to, tx, ty, facing):
    """A kind 3 object (a door, taken on a step): [21..22] the map id to load (-1 this map),
    [23..26] the player's half-cell x and y there, [27] the facing (4 or more keeps it)."""
    rec = bytearray(obj(3, x, y, 1, 1, 1, [])[:33])
    rec[21:28] = struct.pack('>hhhB', to, tx, ty, facing)
    return bytes(rec) + struct.pack('>H', 0)


def field_map(chip, mode, w, h, start, objects):
    """One pk.dat entry: 18-byte header (byte 9 the mode, whose music the map plays), w*h tile ints,
    2w*2h walk nibbles, 1444 attribute bytes, the objects, no regions. The border is wall (tile 2,
    walk code 1), the rest floor (tile 1)."""
    head = bytearray(18)
    head[0], head[1], head[4], head[5], head[6], head[9] = chip, 255, 1, w, h, mode
    head[10:12] = struct.pack('>h', start[0])
    head[12:14] = struct.pack('>h', start[1] - 1)
    head[14] = start[2]
    head[17] = len(objects)
    wall = lambda cx, cy: cx == 0 or cy == 0 or cx == w - 1 or cy == h - 1
    tiles = b''.join(struct.pack('>I', 2 if wall(x, y) else 1) for y in range(h) for x in range(w))
    walk = bytes((1 if wall(x // 2, y // 2) else 0) << 4 | (1 if wall((x + 1) // 2, y // 2) else 0)
                 for y in range(2 * h) for x in range(0, 2 * w, 2))
    return bytes(head) + tiles + walk + bytes(1444) + b''.join(objects) + b'\0'


def write(name, data, out=OUT):
    path = os.path.join(out, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# Map 0 (the id a new field starts on): the player starts at half-cell (10, 13) facing down; the
# 2x1-cell patch at cell (7, 6), stepped on (kind 1, action 1), runs opcode 59: the quest scene;
# the door at cell (5, 8), below the start, leads to map 1. Map 1 (chip 1, mode 1) has a door back
# to half-cell (6, 13) of map 0, below the item shop's patch.
# Along the top row (cell y 2, x 1-23), a patch per scene script opcode 44 opens (its byte 0-22:
# 0 alchemy, 1 combine, ..., 14-18 the visit's menus, ...; see FieldMap.runScript); along the
# bottom row (cell y 12), opcodes 40, 49, 57, 58 (the quest order), 60, 61 (the wanted quest's
# other mode), 62 (the visit menu, bytes 0 and 1) and 69 (a time check). The time check's patch
# spans cells 5-6 and the quest order's 8-9, so a walk by the touch pad (a step more or less) finds them.
# The arenas' patches (4 the low arena, 5 the high) first set field flag 22 (opcode 4, type 0),
# under which the arena plays refill (Util.recoverStamina).
FACILITIES = [obj(1, 1 + i, 2, 1, 1, 1, [command(4, 0, 0, 22, 1)] * (i in (4, 5)) + [command(44, i)]) for i in range(23)] + [
    obj(1, 2 + 2 * i - (i == 2), 12, 1 + (i in (2, 3)), 1, 1, [c]) for i, c in enumerate(
        [command(40), command(49), command(57), command(58), command(60), command(61), command(62, 0), command(62, 1),
         command(69)])]


def chest(x, y, switch, gold, script):
    """A kind 2 object (a chest, opened by talking): [21..22] the switch marking it opened,
    [23] 1 = a gold find of [24..25], [26] and [28] 255 = no sound, no mode change; id ([0]) 3, the
    actor the opening shows open."""
    rec = bytearray(obj(2, x, y, 1, 1, 0, [])[:33])
    rec[0] = 3
    rec[18:20] = struct.pack('>h', 2)
    rec[21:29] = struct.pack('>hBHBBB', switch, 1, gold, 255, 0, 255)
    return bytes(rec) + struct.pack('>H', len(script)) + b''.join(script)


# Cell row 9, x 18-22 (map_message.bin's texts 1-3): a character to talk to (kind 0, id 2, [24]
# facing up, [25] bit 8 talkable, bit 16 turns to the player) showing text 1; a patch (stepped on)
# whose script jumps (opcode 34, switch 7 set) to text 3, else sets switch 7 (opcode 4) and shows
# text 2; a chest (switch 8) whose script adds 50 gold (opcode 3 on counter 0) unless switch 8 is
# set: the script runs at each opening, before the chest marks itself opened.
TALKER = bytearray(obj(0, 18, 9, 1, 1, 0, [command(0, 0, 1, 0)]))
TALKER[0], TALKER[24], TALKER[25] = 2, 1, 8 | 16
# [18..19]: the character image (Field/char/pk.dat entry + 1): the talker's 0, the chest's 1
TALKER[18:20] = struct.pack('>h', 1)
EVENTS = [bytes(TALKER),
          obj(1, 20, 9, 1, 1, 1, [command(34, 1, 0, 4, 0, 7, 0x82), command(4, 2, 0, 7, 1), command(0, 0, 2, 0),
                                  command(42), command(0, 0, 3, 0)]),
          chest(22, 9, 8, 50, [command(34, 1, 0, 2, 0, 8, 0x82), command(3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 50)]),
          # cell (16, 9), stepped on: turns flag 94 (type 0) on (text 4), or off again (text 5); while it
          # is on, the field widget (MessageLoader) opens its message 1450 (chapter 30) each time the
          # field's texts load, as after this script
          obj(1, 16, 9, 1, 1, 1, [command(34, 1, 0, 4, 0, 94, 0x80), command(4, 0, 0, 94, 1), command(0, 0, 4, 0),
                                  command(42), command(4, 0, 0, 94, 0), command(0, 0, 5, 0)])]
MAPS = {0: field_map(0, 0, 25, 15, (10, 13, 0), [obj(1, 7, 6, 2, 1, 1, [command(59)]), door(5, 8, 1, 10, 10, 0)] + FACILITIES + EVENTS),
        1: field_map(1, 1, 25, 15, (10, 10, 0), [door(5, 3, 0, 6, 13, 0)])}

write('map/idx.dat', struct.pack('>H', len(MAPS)) + b''.join(struct.pack('>H', i) for i in MAPS))
write('map/pk.dat', pack([list(MAPS.values())]))
# Chip sheet: 32-pixel cells, cell 1 floor (green), cell 2 wall (grey).
write('chip/town.png', png(96, 32, [(0, 0, 0), (60, 140, 60), (120, 120, 120)], lambda x, y: x // 32))
# Map 1's sheet: cell 1 floor (sand), cell 2 wall (brown).
write('chip/cave.png', png(96, 32, [(0, 0, 0), (200, 180, 110), (110, 70, 40)], lambda x, y: x // 32))
write('chip/name.dat', pack([[strings(['town.png', 'cave.png'])], []]))
write('efe/efe.dat', pack([[], [], []]))
write('heart.dat', pack([[solid(16, 16, (200, 40 + 20 * i, 80)) for i in range(9)]]))
write('data/rank.png', solid(16, 16, (220, 200, 40)))
write('data/rank.anb', anb_one_node(16, 16))
# The map characters' images (FieldMap.applyMapEvent): an entry per character, its anb's offset,
# its images' offsets and end, the images, then an anb drawn as the player's (18 sequences, 0-8
# image 0, 9-17 image 1): entry 0 the talker (blue), 1 the chest (brown).
def character(colour):
    images = [solid(16, 16, colour), solid(16, 16, colour)]
    anb = (bytes([2, 0, 2]) + struct.pack('>hhhhB', 0, 0, 16, 16, 0) + struct.pack('>hhhhB', 0, 0, 16, 16, 1)
           + bytes([18]) + b''.join(bytes([0, 0, 1, 1, 1, 0, s // 9]) + struct.pack('>hh', -8, -16) + bytes([0, 255])
                                    for s in range(18)))
    starts = [8]
    for i in images:
        starts.append(starts[-1] + len(i))
    return struct.pack('>h', starts[-1]) + b''.join(struct.pack('>h', o) for o in starts) + b''.join(images) + anb


write('char/pk.dat', pack([[character((60, 90, 220)), character((150, 90, 40))]]))
# The player: images 0 and 1 are the two layers the character sprite archive gives; sequences
# 0-8 draw the lower half (layer 0), 9-17 the upper (layer 1), 16x16 above the feet.
write('data/p_chr.anb', bytes([2, 0, 2]) + struct.pack('>hhhhB', 0, 0, 16, 16, 0) + struct.pack('>hhhhB', 0, 0, 16, 16, 1)
      + bytes([18]) + b''.join(bytes([0, 0, 1, 1, 1, 0, s // 9]) + struct.pack('>hh', -8, -16) + bytes([0, 255])
                               for s in range(18)))
# The character sprite archive (src/main/assets/CharacterMake.bin; GameData loads it for character
# creation, the field's player and the wanted poster): one group, entry chapter * 6 + type * 2 +
# layer, each its images' u16 offsets and end (Util.loadSpriteSet), then the images, 16x16 as the
# player's nodes cut them, the two layers' halves left clear for each other. Layer 0, a face type:
# an image per hair colour, the hair over the face; layer 1, a body type: an image per colour, the
# clothes over the legs. The face's and the legs' colour tell the chapter and the type apart.
HAIR = [(110, 70, 30), (240, 210, 80), (210, 50, 30), (235, 235, 235), (60, 170, 60), (60, 90, 220), (150, 60, 190),
        (250, 140, 180)]
CLOTHES = [(220, 60, 60), (60, 170, 90), (70, 110, 230), (240, 190, 40), (150, 150, 150)]
FACES = [[(250, 220, 180), (230, 180, 60), (190, 110, 80)], [(255, 185, 215), (185, 155, 235), (110, 190, 180)]]
LEGS = [[(60, 80, 180), (40, 160, 160), (120, 120, 200)], [(180, 50, 120), (200, 120, 40), (130, 90, 60)]]


def images(colours, second, pixel):
    data = [png(16, 16, [(0, 0, 0), c, second], pixel) for c in colours]
    starts = [2 * len(data) + 2]
    for d in data:
        starts.append(starts[-1] + len(d))
    return b''.join(struct.pack('>H', o) for o in starts) + b''.join(data)


write('CharacterMake.bin', pack([[images(HAIR, FACES[c][t], lambda x, y: 1 if y < 4 else 2 if y < 8 else 0) if layer == 0
                                  else images(CLOTHES, LEGS[c][t], lambda x, y: 0 if y < 8 else 1 if y < 12 else 2)
                                  for c in range(2) for t in range(3) for layer in range(2)]]), os.path.join(OUT, '..'))
write('data/emo_icon_00.png', solid(16, 16, (250, 250, 250)))
# The field's plays panel (common image 10, which FieldMap.drawPartyStatus and drawNumber cut up;
# GameData loads it): 32-pixel high cells, 0-31 the plays' mark, 64 + 16 * d digit d and 272-287
# the '/' between the plays left and their most. The cells no line gives a meaning (32-63,
# 224-271) stay empty. Each cell is a solid box with its word in a 3x5 pixel font, scaled up.
FONT = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
        '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
        '8': '111101111101111', '9': '111101111001111', '/': '001001010100100', 'P': '111101111100100',
        'L': '100100100100111', 'A': '010101111101101', 'Y': '101101010010010'}
PANEL_CELLS = [(0, 32, 3, 'PLAY', 2), (272, 16, 1, '/', 4)] + [(64 + 16 * d, 16, 1, str(d), 4) for d in range(10)]
PANEL = [[0] * 288 for _ in range(32)]
for x0, w, box, word, k in PANEL_CELLS:
    for row in PANEL:
        row[x0:x0 + w] = [box] * w
    left, top = x0 + (w - (4 * len(word) - 1) * k) // 2, (32 - 5 * k) // 2
    for n, ch in enumerate(word):
        for i in (i for i, bit in enumerate(FONT[ch]) if bit == '1'):
            for dy in range(k):
                PANEL[top + i // 3 * k + dy][left + (4 * n + i % 3) * k:left + (4 * n + i % 3 + 1) * k] = [2] * k
write('panel.png', png(288, 32, [(0, 0, 0), (40, 40, 56), (240, 240, 232), (50, 120, 70)], lambda x, y: PANEL[y][x]),
      os.path.join(OUT, '..'))
write('data/tree_pos.bin', bytes(14))
write('data/treasure_gold.bin', struct.pack('>hh', 0, 0) + bytes(4 * 999))
write('data/treasure_item.bin', struct.pack('>H', 0))
MAP_MESSAGES = ['クエストの受付です。', 'こんにちは。', 'スイッチが入った。', 'もう入っている。', 'フラグ94が入った。', 'フラグ94が切れた。']
write('data/map_message.bin', struct.pack('>H', len(MAP_MESSAGES)) + messages(MAP_MESSAGES))
write('data/guest_message.bin', messages(['-'] * 36))

# The quest screens' packs (BattleSetup.enterMode, QuestOrderScreen.load): group 0 holds 26 images
# (0 the title strip, 1 the count bar, 4 the picture panel, 13/14 the backgrounds), group 1 the
# variants; winpack entry 0 is the text window.
QUEST = os.path.join(OUT, '..', 'QuestOrder')
SIZES = {0: (240, 128), 1: (264, 44), 4: (334, 480), 13: (800, 480), 14: (800, 480)}
write('gifpack.bin', pack([[solid(*SIZES.get(i, (48, 48)), (min(40 + 9 * i, 255), 60, 200 - 6 * i)) for i in range(26)],
                           [solid(48, 48, (200, 200, 60 + 15 * i)) for i in range(8)]]), QUEST)
write('winpack.bin', pack([[solid(232, 48, (30, 30, 90)), solid(232, 48, (90, 30, 30))]]), QUEST)
# QuestOrderScreen.load also needs anmpack entries 0 (the area marks) and 1 (the cursor marks),
# and QuestResult.bin entries 122-125: two effect tables without rows (ResultTable.load: row
# count 0, no result code, no overlay), their animation and its image.
write('anmpack.bin', pack([[anb_one_node(48, 48), anb_one_node(16, 16)]]), QUEST)
NO_ROWS = bytes(3) + bytes(8) + bytes([0, 255, 0])
write('QuestResult.bin', pack([[b''] * 122 + [NO_ROWS, NO_ROWS, anb_one_node(16, 16), solid(16, 16, (250, 220, 80))]]),
      os.path.join(OUT, '..', 'QuestResult'))
