#!/usr/bin/env python3
"""Writes the alchemy and combining tables into src/main/assets/: recipe.bin and AlchemyRankExp.bin
(AlchemyController.loadRecipeData, initialize) and Combine.bin (CombineController.initialize).

Run from the repository root: python3 tools/mkrecipes.py. Its output is committed as it is. All
big-endian; placeholder content, a few entries each.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
NONE = (255, 255, 0)


def recipe(rank, price, exp, result, ingredients, history=0):
    """s16 rank needed, i32 gold price, s16 rank experience given, s8 s8 the result item
    (category, number), then three ingredients of u8 category, number and count (255, 255 none),
    u8 nonzero when the recipe shows only once a field script put it in the history."""
    ingredients = list(ingredients) + [NONE] * (3 - len(ingredients))
    return (struct.pack('>hih', rank, price, exp) + struct.pack('>bb', *result)
            + b''.join(bytes(i) for i in ingredients) + bytes([history]))


# Items of category 0: 1 an herb, 2 a potion made of two herbs, 3 an elixir of a potion and an herb.
# The herb needs no rank (a new player's first make) and no materials.
RECIPES = [recipe(1, 50, 30, (0, 2), [(0, 1, 2)]),
           recipe(2, 120, 60, (0, 3), [(0, 2, 1), (0, 1, 1)]),
           recipe(0, 10, 10, (0, 1), [])]
# Experience a rank needs to reach the next, ranks 0 up.
RANK_EXP = [10, 20, 100, 200, 400, 800]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


write('recipe.bin', struct.pack('>H', len(RECIPES)) + b''.join(RECIPES))
write('AlchemyRankExp.bin', struct.pack('>H', len(RANK_EXP)) + b''.join(struct.pack('>i', e) for e in RANK_EXP))

# Combine.bin: rows of six signed bytes, the first parent's kind and number, the second's, the
# result's; tier 0 rows match both parents exactly, tier 1 the first exactly and the second's kind,
# tier 2 the first's kind and the second exactly, tier 3 both kinds. Then the four tiers' row
# counts (u16). Kind 0 number 0 with kind 1 number 0 gives kind 2 number 0; any other kind 1 with
# kind 0 gives kind 2 number 1, and any kind 8 with kind 7 (the starter pick's kinds) kind 2 number 0.
TIERS = [[(0, 0, 1, 0, 2, 0)], [], [], [(1, 0, 0, 0, 2, 1), (8, 0, 7, 0, 2, 0)]]
write('Combine.bin', b''.join(struct.pack('>6b', *row) for tier in TIERS for row in tier)
      + b''.join(struct.pack('>H', len(tier)) for tier in TIERS))
