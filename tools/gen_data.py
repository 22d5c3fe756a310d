#!/usr/bin/env python3
"""Writes DRAGON's data resources into src/main/resources/res, one file per id (8 hex digits).

Art and sound are placeholders: flat PNGs of the right size, silent MIDI.
Layouts are the ones the loaders read (README, "Data"). Run from anywhere: python3 tools/gen_data.py
"""
import os, shutil, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
files = {}

def put(rid, data):
    files['%08x' % (rid & 0xffffffff)] = data

def s16(*values):
    return b''.join(struct.pack('>h', v) for v in values)

def u8(*values):
    return bytes(v & 0xff for v in values)

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

images = {}
def image(w, h, rgb):
    """The id of a flat image, made once per size and colour."""
    key = (w, h, rgb)
    if key not in images:
        images[key] = 0x02000300 + len(images)
        put(images[key], png(w, h, rgb))
    return images[key]

def int_set(rid, values):
    put(rid, struct.pack('>H', len(values)) + b''.join(struct.pack('>i', v) for v in values))

def text(rid, value):
    put(rid, value.encode('utf-8'))

# Archetypes (Sprite.loadArchetype): id 0x41000000 + n.
# A frame is (w, h, rgb, dx, dy, {slot: (x, y, w, h)}); an animation is a list of (frame, ms); [] draws nothing.
def archetype(n, anims):
    frames, data = [], b''
    for anim in anims:
        for frame, _ in anim:
            if frame not in frames:
                frames.append(frame)
    out = u8(len(frames))
    for w, h, rgb, dx, dy, boxes in frames:
        out += struct.pack('>i', image(w, h, rgb)) + s16(dx, dy) + u8(len(boxes))
        for slot in sorted(boxes):
            out += u8(slot) + s16(*boxes[slot])
    out += u8(len(anims))
    for anim in anims:
        out += u8(len(anim)) + b''.join(u8(frames.index(f)) + s16(ms) for f, ms in anim)
    put(0x41000000 + n, out)

def still(w, h, rgb, dx=None, dy=None, boxes=None, ms=300):
    return [((w, h, rgb, -(w // 2) if dx is None else dx, -h if dy is None else dy, boxes or {}), ms)]

FEET = {2: (-6, -5, 12, 5)}

def facing_anims(states, size, colour, boxes_for, durations):
    """Animations state*3 + (down, up, side); the left side is the side mirrored."""
    anims = []
    for state in range(states):
        for side in range(3):
            w, h = size
            anims.append(still(w, h, colour(state), boxes=boxes_for(state, side), ms=durations.get(state, 300)))
    return anims

# ---- interface: text boxes (4, 17), HUD glyphs (18)
archetype(4, [still(168, 58, (20, 20, 90), -84, -8, {2: (-80, -4, 160, 50)})])
archetype(17, [still(150, 56, (20, 60, 20), 0, -58, {2: (6, -52, 138, 48)}),
               still(150, 56, (60, 20, 20), -150, -58, {2: (-144, -52, 138, 48)})])
archetype(18, [[]] * 10 + [still(7, 7, (40 + 20 * i, 200, 255 - 20 * i), -8, 0) for i in range(10)]
               + [still(2 * (i + 1), 7, (255, 255, 255), 0, 0) for i in range(9)])

# ---- the player (6): 17 states; attack frames hold the shot's start (box 0), warp frames the way out (box 0)
def player_boxes(state, side):
    boxes = dict(FEET)
    if state == 1:
        boxes[0] = [(-2, 0, 4, 4), (-2, -22, 4, 4), (8, -10, 4, 4)][side]
    if state == 5:
        boxes[0] = [(0, 64, 1, 1), (0, -64, 1, 1), (64, 0, 1, 1)][side]
    return boxes
PLAYER_COLOURS = {2: (255, 255, 255), 3: (60, 60, 60), 11: (160, 0, 255), 12: (160, 0, 255), 13: (255, 255, 0)}
archetype(6, facing_anims(17, (14, 18), lambda s: PLAYER_COLOURS.get(s, (40, 90, 255)), player_boxes,
                          {1: 250, 2: 400, 3: 800, 5: 600, 11: 500, 12: 400, 13: 400}))

# ---- shots (7; 29 where the boss is): flying state 0 (variant * 3 + side), bursting state 1
SHOT = {0: (-3, -3, 6, 6)}
def shot_anims(burst_base):
    anims = [[]] * 27
    for variant in range(5):
        for side in range(3):
            anims[variant * 3 + side] = still(6, 6, (255, 255, 100 + 30 * variant), -3, -3, SHOT, 100)
            if (variant + burst_base) * 3 + side < 27:
                anims[(variant + burst_base) * 3 + side] = still(10, 10, (255, 140, 0), -5, -5, {}, 150)
    return anims
archetype(7, shot_anims(5))
BURST = still(10, 10, (255, 140, 0), -5, -5, {}, 150)
BOSS_SHOT = still(8, 8, (255, 60, 200), -4, -4, SHOT, 100)
archetype(29, shot_anims(1)[:3] + [BURST] * 3 + [BOSS_SHOT, BURST] + [BOSS_SHOT] * 11)

# ---- enemies: chaser (8), shooter (9), falling rock (10), turret (11), boss and its bar (19)
RED = (220, 30, 30)
archetype(8, facing_anims(7, (14, 14), lambda s: (255, 255, 255) if s == 2 else RED,
                          lambda state, side: {0: (-7, -14, 14, 14)} if state == 1 else {}, {2: 300, 3: 500, 5: 400, 6: 400}))
shooter = []
for state in range(8):
    for side in range(4):
        # the attack's shot leaves from box 0 of a last step of 0 ms, seen once, as the attack ends
        shot = still(14, 16, (200, 60, 160), ms=0, boxes={0: [(-2, 0, 4, 4), (-2, -20, 4, 4), (-10, -10, 4, 4), (8, -10, 4, 4)][side]})
        shooter.append(still(14, 16, (255, 255, 255) if state == 2 else (200, 60, 160), ms=400) + (shot if state == 1 else []))
archetype(9, shooter)
archetype(10, [still(12, 12, (120, 80, 40), boxes={0: (-6, -12, 12, 12)})])
archetype(11, ([[]] + [still(24, 20, (150, 150, 150 - 20 * k), ms=400) for k in range(5)]) * 3)
archetype(19, [still(40, 32, (150, 0, 0), boxes={0: (-4, 0, 8, 8), 3: (-20, -8, 4, 4), 4: (16, -8, 4, 4)}, ms=600)] * 8
               + [still(40, 4, (255, 0, 0), -20, -40), still(20, 4, (255, 120, 0), -20, -40)])

# ---- world objects (0): zones, plates, gates, switches, blocks, drop spots, lifts, teleporters, breakables
WORLD0 = {
    'blank': [[]],
    'plate': [still(14, 10, (90, 90, 200), ms=200), still(14, 10, (200, 200, 90), ms=200)],
    'gate': [still(16, 32, (120, 60, 0)), still(16, 4, (120, 60, 0)), still(16, 16, (120, 60, 0), ms=400), still(16, 16, (120, 60, 0), ms=400)],
    'switch': [still(12, 16, (0, 200 if k in (1, 2, 6, 7, 9, 10) else 90, 0), ms=300) for k in range(13)],
    'block': [still(14, 14, (150, 100, 50), boxes={2: (-6, -6, 12, 6)})],
    'spot': [still(16, 16, (60, 60, 60)), still(16, 16, (150, 100, 50))],
    'lift': [still(32, 32, (100, 100, 140), -16, -24)],
    'pit': [still(16, 16, (20, 0, 40)), still(16, 16, (90, 0, 120), ms=500)],
    'breakable': [still(16, 32, (110, 110, 110)), still(16, 32, (60, 60, 60), ms=400)],
    'hazard': [still(16, 16, (255, 80, 0), boxes={0: (-6, -14, 12, 12)})],
    'sign': [still(12, 14, (200, 180, 120))],
    'npc': [still(12, 16, (255, 200, 150)), still(12, 16, (255, 120, 60))],
    'part': [still(8, 12, (200, 200, 0))],
    'warp': [still(16, 16, (0, 120, 120))],
    'scroller': [still(8, 8, (255, 0, 255))],
}
BASE, anims0 = {}, []
for name, anims in WORLD0.items():
    BASE[name] = len(anims0)
    anims0 += anims
archetype(0, anims0)

# ---- items (14): 0 closed container, 1 opening, 2 + subType the item (GameWorld.itemAnimations)
ITEM_COLOURS = [(255, 0, 0), (0, 255, 0), (0, 255, 255), (255, 0, 255), (255, 100, 100)] + [(255, 255, 0)] * 10 + [(0, 0, 255)]
archetype(14, [still(14, 12, (140, 90, 20), boxes={2: (-7, -6, 14, 6)}), still(14, 12, (90, 60, 10), ms=300)]
              + [still(8, 8, ITEM_COLOURS[k], ms=400) for k in range(16)])
# ---- rest point (16): 0 idle, 1 resting
archetype(16, [still(16, 12, (0, 160, 255), ms=300), still(16, 12, (255, 255, 255), ms=600)])

# ---- HUD and tiles
put(0x0200020B, png(8, 8, (255, 0, 0)))                      # a heart
put(0x0200020C, png(4, 16, (200, 200, 200)))                 # panel, left end
put(0x0200020D, png(4, 16, (200, 200, 200)))                 # panel, right of the anchor
put(0x0200020E, png(67, 16, (70, 70, 70)))                   # panel bar
put(0x0200020F, png(4, 4, (255, 255, 255)))                  # selected weapon
for slot, rgb in enumerate([(255, 255, 100), (100, 255, 100), (100, 255, 255), (255, 100, 255)]):
    put(0x02000210 + slot, png(10, 10, rgb))                 # weapons 0..3
put(0x02000214, png(120, 60, (120, 0, 0)))                   # splash
TILES = [(30, 110, 30), (90, 90, 90), (170, 220, 255), (20, 40, 160)]   # floor, wall, ice, water
for world in range(4):
    int_set(0x251A021F + world, [image(16, 16, rgb) for rgb in TILES])

# ---- music: 0x0B000100 + world, 0x0B000104 the start's; silent MIDI
for n in range(5):
    put(0x0B000100 + n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')
# ---- the player where it flies (26): flying animations 0..8; box 0 starts its shots
archetype(26, [still(14, 18, (40, 200, 255), boxes={2: FEET[2], 0: (-2, -22, 4, 4)},
                     ms={3: 300, 5: 300, 6: 400}.get(k, 300)) for k in range(9)])

# ---- levels: section 0 drawn tiles, 1 collision (-1 free, 2 slide, 0 wall), 2 empty sprites, 3 sprites
TILE = {'#': (1, 0), '.': (0, -1), '~': (2, 2)}
MAPS, SCRIPTS = 0x4D000000, 0x5C000000
PLAYER_ID = 721

def tile(tx, ty, dx=0, dy=0):
    """The pixel anchor of a tile: its middle, 2 px above its bottom."""
    return tx * 16 + 8 + dx, ty * 16 + 14 + dy

def grid(cols, rows, walls, ice=()):
    """A map of floor with a wall around it, and wall / ice rectangles (x0, y0, x1, y1) in tiles."""
    cells = [['.'] * cols for _ in range(rows)]
    for mark, rects in (('#', [(0, 0, cols - 1, 0), (0, rows - 1, cols - 1, rows - 1), (0, 0, 0, rows - 1),
                               (cols - 1, 0, cols - 1, rows - 1)] + walls), ('~', ice)):
        for x0, y0, x1, y1 in rects:
            for y in range(y0, y1 + 1):
                for x in range(x0, x1 + 1):
                    cells[y][x] = mark
    return [''.join(line) for line in cells]

def entity(pos, arch, anim, etype, eid=-1, facing=1, *data, transform=0):
    shorts = [etype, eid, facing] + list(data)
    return s16(*pos) + u8(arch, anim, transform, 0) + u8(len(shorts)) + s16(*shorts)

def level(n, grid, entities):
    cells = [TILE.get(ch, TILE['.']) for line in grid for ch in line]
    rows, cols = len(grid), len(grid[0])
    tiles = lambda k: u8(0) + s16(0, 0) + u8(16, 16, rows, cols) + s16(*[c[k] for c in cells])
    put(MAPS + n, u8(4) + tiles(0) + tiles(1) + u8(1) + s16(0, 0, 0)
        + u8(1) + s16(cols * 16, rows * 16, len(entities)) + b''.join(entities))

def script(n, layers):
    """layers: (layer id, switch id, entry?, labels, commands); a command is [op, args...]."""
    out = u8(len(layers))
    for layer_id, switch_id, entry, labels, commands in layers:
        out += s16(layer_id, switch_id) + u8(entry, 0, len(labels)) + s16(*labels) + u8(len(commands))
        for op, *args in commands:
            out += s16(op) + u8(len(args)) + s16(*args)
    put(SCRIPTS + n, out)

def zone(pos, w, h):
    """A box of w x h pixels centred on an anchor, relative to it."""
    return (-(w // 2), -(h // 2) - 6, w, h)


def player(pos, arch, flying=0):
    # speed%, hearts, flying, slide%, carry%, flightLevel (2: may dash), dash%
    return entity(pos, arch, 0, 0, PLAYER_ID, 1, 14, 3, flying, 20, 8, 2, 25)

def thing(pos, anim, etype, eid=-1, *data, facing=1, arch=0):
    return entity(pos, arch, BASE[anim] if isinstance(anim, str) else anim, etype, eid, facing, *data)

def container(pos, sub, *target):
    return thing(pos, 0, 3, -1, 0, sub, *target, arch=14)

def item(pos, sub, *target):
    return thing(pos, 2 + sub, 3, -1, 1, sub, *target, arch=14)

def trigger(pos, anim, w, h, target, etype=5):
    return thing(pos, anim, etype, -1, *zone(pos, w, h), target)

def gate(pos, eid, tiles=1):
    return thing(pos, 'gate', 11, eid, 0, -8, 2 - 16 * tiles, 16, 16 * tiles)

def warp(pos, mask, w, h):
    return thing(pos, 'warp', 6, -1, mask, *zone(pos, w, h), 0)

# Level 0 (world 0). A start (bottom left), B fights, C the way on; D puzzles (top left), E events, F behind a wall
level(0, grid(40, 24, [(1, 13, 4, 13), (7, 13, 18, 13), (21, 13, 31, 13), (34, 13, 38, 13),
                       (13, 1, 13, 5), (13, 8, 13, 12), (13, 14, 13, 17), (13, 21, 13, 22),
                       (27, 1, 27, 5), (27, 8, 27, 12), (27, 14, 27, 17), (27, 21, 27, 22),
                       (4, 1, 4, 3), (1, 3, 1, 3), (3, 3, 3, 3), (8, 1, 8, 3), (9, 3, 9, 3), (11, 3, 12, 3),
                       (20, 4, 26, 5), (20, 1, 20, 3)], ice=[(2, 18, 9, 18)]), [
    player(tile(3, 20), 6),
    trigger(tile(3, 20), 'blank', 48, 48, 10),
    item(tile(6, 20), 15, -1), item(tile(10, 21), 0),
    container(tile(2, 16), 4), container(tile(4, 16), 1, -1), container(tile(6, 16), 2, -1),
    container(tile(8, 16), 3, -1), container(tile(10, 16), 5),
    entity(tile(11, 14), 16, 0, 27, -1, 1, *zone(tile(11, 14), 16, 20), -1),
    thing(tile(2, 14), 'sign', 13, -1, 11, *zone(tile(2, 14), 16, 20)),
    # B: a chaser, a shooter and a turret with its two parts
    entity(tile(17, 20), 8, 0, 1, 600, 1, 0, 6, 2, -48, -48, 96, 96, 0, 0, 100, 100, 20, 300),
    entity(tile(24, 15), 9, 0, 1, 601, 1, 1, 0, 2, 0, 0, 0, 220, 40, 1500, 1),
    entity(tile(20, 15), 11, 1, 1, 610, 1, 5, 0, 2, 0, 0, 0, 0, 10, 10, 0, 0, 10, 10, -20, 2, 16, 24, 4, 2, 16, 24),
    thing(tile(19, 15), 'part', 30, 611), thing(tile(21, 15), 'part', 30, 612),
    # C: the autosave exit, and the pads to the other levels
    thing(tile(28, 18), 'blank', 33, -1, -8, -78, 16, 144, -1),
    trigger(tile(31, 15), 'warp', 16, 20, 40), trigger(tile(35, 15), 'warp', 16, 20, 41, 31),
    trigger(tile(36, 21), 'warp', 16, 20, 42, 31),
    # D: a block for the drop spot (gate 302), a switch (gate 304), plates in order (gate 308)
    trigger(tile(5, 12, 8), 'blank', 32, 24, 22),
    thing(tile(3, 9), 'block', 9, 300, 1), thing(tile(9, 9), 'spot', 8, 301, 20, 21, -1),
    gate(tile(13, 7), 302, 2), thing(tile(6, 5), 'switch', 10, 303, 0, -6, -14, 12, 14, 0),
    gate(tile(2, 3), 304), container(tile(2, 1), 6),
    thing(tile(5, 1), 'plate', 7, 305, 0, -1), thing(tile(6, 1), 'plate', 7, 306, 0, -1),
    thing(tile(7, 1), 'plate', 7, 307, 0, 23), gate(tile(10, 3), 308), container(tile(10, 1), 7),
    # E: a scene, a pit, a hazard, a lift to a warp, a breakable wall
    trigger(tile(19, 12, 8), 'blank', 32, 24, 30), thing(tile(16, 3), 'npc', 30, 500),
    thing(tile(17, 9), 'pit', 14, 501, -8, -14, 16, 16), thing(tile(15, 10), 'hazard', 16, -1, -6, -14, 12, 12),
    thing(tile(24, 10), 'lift', 4, 502, tile(24, 7)[1], 1), warp(tile(24, 7), 8, 32, 32),
    container(tile(24, 1), 8), warp(tile(22, 3), 4, 16, 16),
    thing(tile(27, 7), 'breakable', 21, 503, 0, -8, -30, 16, 32, -1),
    container(tile(33, 4), 9), thing(tile(36, 2), 'npc', 13, -1, 12, *zone(tile(36, 2), 16, 20)),
])
script(0, [
    (1, 0, 1, [], [[0, 0, 0, *tile(3, 20), -1, -1]]),
    (10, 0, 0, [], [[8, 0], [15, PLAYER_ID]]),
    (11, 0, 0, [], [[16, 100], [19, 1, 0, 0], [31, 0], [19, 2, 2, 1], [31, 1], [15, PLAYER_ID]]),
    (12, 0, 0, [], [[16, 100], [8, 11], [15, PLAYER_ID], [25, 1, 1], [24, 1, 1], [8, 12], [15, PLAYER_ID]]),
    (20, 0, 0, [], [[4, 302, 2], [8, 3], [15, PLAYER_ID]]),
    (21, 0, 0, [], [[4, 302, 3]]),
    (22, 0, 0, [], [[3, 303, 1], [4, 304, 2], [8, 4], [15, PLAYER_ID]]),
    (23, 0, 0, [24], [[5, 307], [5, 306], [5, 305], [6], [8, 5], [15, PLAYER_ID], [4, 308, 2]]),
    (24, 24, 0, [], [[29, 308, 2], [4, 305, 0], [4, 306, 0], [4, 307, 0], [8, 6], [15, PLAYER_ID]]),
    (30, 0, 0, [], [[14, PLAYER_ID], [1, 8], [2, *tile(16, 3), 0], [16, 400], [12, 500, BASE['npc'] + 1, 1, 0],
                    [19, 7, 1, 0], [31, 0], [9, 500, *tile(16, 5), 800], [3, 500, 0], [40, 4], [1, 24],
                    [13, PLAYER_ID, 0], [18, PLAYER_ID, *tile(19, 10)], [33, PLAYER_ID, 1, 16],
                    [19, 13, 2, 1], [31, 1], [15, PLAYER_ID]]),
    (40, 0, 0, [], [[0, 2, 1, *tile(5, 56), -1, -1]]),
    (41, 0, 0, [], [[0, 0, 2, *tile(11, 17), -1, -1]]),
    (42, 0, 0, [], [[0, 0, 3, 0, 0, -1, -1]]),
])

# Level 1 (world 2): the floor falls; the scroller carries the view up past the rocks to the way back
level(1, grid(11, 60, []), [
    player(tile(5, 56), 26, 1),
    thing(tile(5, 53), 'scroller', 15, 702, 1, 700, -88, -110, 176, 220, 0, 0, 0, 0, 0, -10, 50),
    thing(tile(5, 9), 'blank', 7, 700, 9, 51),
] + [entity(tile(x, y), 10, 0, 1, 710 + k, 1, 2, 20, 0, 0) for k, (x, y) in enumerate([(3, 40), (7, 32), (5, 24), (2, 16)])])
script(1, [
    (1, 0, 1, [], [[0, 2, 1, *tile(5, 56), -1, -1]]),
    (50, 0, 0, [], [[8, 8], [15, PLAYER_ID]]),
    (51, 0, 0, [], [[8, 9], [0, 0, 0, *tile(31, 18), -1, -1]]),
])

# Level 2 (world 0): the dragon and its health bar (id 901 = the dragon's + 1)
level(2, grid(22, 20, []), [
    player(tile(11, 17), 6),
    entity(tile(11, 6), 19, 0, 1, 900, 1, 6, 3000, 1000, 2000, 2500, 4000, 6, 50, 60, 10, 8, 10, 1500, 500, 2, 8),
    entity(tile(11, 6), 19, 8, 7, 901, 1, -1, -1),   # type 7 plays 8 + state; variant -1: no shot lights it
    trigger(tile(2, 18), 'warp', 16, 20, 60, 31), trigger(tile(11, 15), 'blank', 352, 24, 61),
])
script(2, [
    (1, 0, 1, [], [[0, 0, 2, *tile(11, 17), -1, -1]]),
    (60, 0, 0, [], [[0, 0, 0, *tile(35, 18), -1, -1]]),
    (61, 0, 0, [], [[19, 10, 3, 1], [31, 1], [15, PLAYER_ID]]),
])
int_set(0x251A021D, [SCRIPTS + n for n in range(3)])
int_set(0x251A0223, [MAPS + n for n in range(3)])

# ---- texts
DIALOG = [
    'Welcome to DRAGON. Walk with the arrow keys. FIRE picks up and puts down; once you hold a weapon, hold FIRE to attack. Take the weapon beside you.',
    'The dragon sleeps beyond the pads in the east.',
    'Then I will wake it.',
    'The block sits in its place. A gate opens.',
    'The switch turns. Something opens in the north-west.',
    'The plates light up in order. The alcove opens.',
    'Wrong order. The plates reset.',
    'Keep your hearts up. Rest at the blue stone, facing it, and press FIRE.',
    'The floor falls! Dodge the rocks. Double-tap LEFT or RIGHT to dash.',
    'You made it through.',
    'So you came.',
    'Trader: bring me one yellow gem and I will take it.',
    'The trader takes your gem.',
    'Then I will rest there before I go on.',
]
for n, value in enumerate(DIALOG):
    text(0x21FF0105 + n, value)
for n, value in enumerate(['Sign', 'Hermit', 'Hero', 'Dragon']):
    text(0x21FF01C1 + n, value)
text(0x21FF0257, 'GAME OVER\nPress FIRE')
text(0x21FF0259, 'You rest by the stone. Your hearts are full and the game is saved.')
text(0x21FF0258, 'DRAGON')
for n, value in enumerate(['New game', 'Continue', 'Exit', 'This is the end of the demo. Buy the full game to go on.', 'Buy',
                           'THE END\nThe dragon is beaten. Thank you for playing.']):
    text(0x21FF025A + n, value)

shutil.rmtree(OUT, ignore_errors=True)
os.makedirs(OUT)
for name, data in sorted(files.items()):
    with open(os.path.join(OUT, name), 'wb') as out:
        out.write(data)
print(len(files), 'resources,', sum(len(d) for d in files.values()), 'bytes')
