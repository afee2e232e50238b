#!/usr/bin/env python3
"""Writes the data files of Mystery Castle: placeholder art, silent audio, the level boards and the actor scripts.

Run from the repository root:  python3 src/main/data/make_data.py
Art is flat colour with a darker border and a label; audio is silence (WAV, PCM 16-bit mono 8 kHz).
The layouts follow the reading code: SpriteReader (blocks, strings), BitmapFont, GameView.loadStage /
loadAssets, CastleRenderer, Actor, CastleScreen.startEpisode and Layout.load (boards: the comment above it).
Frame sizes are read from CastleConstants.java. Standard library only.
"""
import ast
import io
import os
import re
import struct
import wave
import zlib

RAW, ASSETS = 'src/main/res/raw/', 'src/main/assets/'
CASTLES = (0, 1, 2, 3, 5)  # MainActivity's levelValues

# ---------------------------------------------------------------- texts
MISC = [
    'Level %n%: %name%', 'Level', 'Castle', 'Score',
    'Well done!', 'You found the way out of this room.',
    'Oh no!', 'A creature caught Monty.', 'The tongue creature pulled Monty in.', 'Monty was blown up.',
    'Monty gave up on this room.',  # 7-10: game-over causes (Actor.deathCause 0-3 via GAME_OVER_TEXTS)
    'Loading...', 'Castle complete!', '%subtitle% is free again!<brk>Nobody needs to fear %boss% now.',
    'Enjoying the castles? Have a look at our other games!', 'Tap to continue',
    'Use a hint?', 'You have %remaining% of %total% hints left in this castle. Use one for this room?',
    'Stuck?', 'Open the menu before your first step: it has a hint for every room.',
    'Quit?', 'Do you really want to quit the game?',
    'NEW', '%name%: %n% rooms to explore.', 'Choose a room.',
    'New castle!', '%name% is open for you now.',
    'You have freed every castle!', '%name%: beat the boss in %n% rooms.',
    'The boss waits in the last room.', 'Choose a room to play.']
HOW = ('How to play<brk>Swipe or tap to move Monty. Push blocks onto plates, take every treasure to open '
       'the exit, and keep away from the creatures.<brk>The menu button lets you restart a room, get a hint or '
       'leave.')
HELP = [
    HOW + '<brk>Mystery Castle %version%', HOW + '<brk>Mystery Castle %version%',
    'Phew! That was the last room of this castle.', 'The halls are quiet and the castle folk are free.',
    'But the map shows more castles full of mysteries.', 'Each one hides a keeper who must be stopped.',
    'Time for a short rest...', '...and then on to the next adventure!',
    'The Stone Golem crumbled to dust in the great hall.', 'The bells of Greystone ring again.',
    'The spell of the Ice Witch has melted away.', 'Spring returns to Frost Keep.',
    'The Fire Drake flew off over the mountains.', 'The forges of Ember Hold warm the town again.',
    'The Bog Troll sank back into the swamp.', 'The road through Mirewood is safe again.']
LABELS = ['Continue', 'Menu', 'Back', 'Restart', 'Options', 'Mute music', 'Play music', 'Hint',
          'How to play', 'Levels', 'Talk', 'Search', 'Achievements', 'OK', 'Cancel', 'More games',
          'Get castle']
NAMES = ['Castle Greystone', 'the Stone Golem', 'Frost Keep', 'the Ice Witch', 'Ember Hold', 'the Fire Drake',
         'Castle Mirewood', 'the Bog Troll', 'More games', 'the Studio', 'Castle Nightfall', 'the Shadow King',
         'Sky Tower', 'the Storm Giant', 'Sunken Fort', 'the Sea Serpent']
CREDITS = ['Mystery Castle', 'A puzzle adventure', 'Game design', 'Ixlelor', 'Programming', 'Ixlelor',
           'Many helping hands', 'Art and sound', 'Placeholders', 'Thank you', 'for playing!',
           'See you soon!']

# Per castle: colour, level names (colours[0] = their count), intro cards, dialogue lines.
# cards: (level, hint, text) -> scriptB record [level, 0, hint, nameTable index]: the hint cards of a level (menu
#   item 7), in a row; hint = index into the level's hint cells (BOARDS), highlighted under the card.
# lines: (event, speaker, text) -> scriptA record [event, speaker, 0, dialogLines index]; an event's lines in a row.
# Events: 0..49 = talking to the host of that level, 50 = boss beaten (then the castle-complete card and the
# credits), 51.. = script triggers of the boards.
# layers: (type, variant, pause/100, mode, step/20, keyframes) animated-tile records (CastleRenderer.readLayers).
STORY = {
    0: dict(colour=0x6070a0, layers=[],
            levels=['The Gatehouse', 'The Courtyard', 'The Ice Cellar', 'The Great Hall', 'The Library',
                    'The Throne Room'],
            cards=[(0, 0, 'Push the crate: walk into it. It moves one cell, if the cell behind it is free.'),
                   (0, 1, 'A crate on the plate holds it down, and the bridge over the water comes up.'),
                   (0, 2, 'Take both treasures and the exit opens.'),
                   (1, 0, 'The creature walks up and down its lane. Keep out of its way!'),
                   (1, 1, 'This one catches anybody who comes within two steps in a straight line.'),
                   (1, 2, 'The way along the left wall is safe.'),
                   (2, 0, 'Stand next to the rubble and search it from the menu.'),
                   (2, 1, 'The key lies behind the rubble.'),
                   (2, 2, 'With the key, search the door. On the ice you slide until something stops you.'),
                   (3, 0, 'Step up into the tunnel: you come out of the other hole.'),
                   (3, 1, 'Walk up the stairs from below.'),
                   (3, 2, 'Cracked floor falls in after you.'),
                   (4, 0, 'On the spirit pad Monty takes over the creature. Walk it onto a spirit pad to come '
                          'back.'),
                   (4, 1, 'The plate lowers the barrier.'),
                   (4, 2, 'Stop on the wing pad to fly over the water.'),
                   (5, 0, 'Push the three bombs into the Stone Golem, one after the other.')],
            lines=[(0, 1, 'Welcome to Greystone, stranger. The Stone Golem has taken our castle.'),
                   (0, 0, 'Then I will find the way to him, room by room.'),
                   (0, 1, 'Take the treasures. They open the doors of every room.'),
                   (60, 0, 'A locked door over there. Its key must be somewhere in this cellar.'),
                   (50, 1, 'You did it, Monty! The Stone Golem is beaten.'),
                   (50, 0, 'It was not easy. Those bombs were heavy!'),
                   (50, 1, 'Greystone is free again. Thank you, brave one.'),
                   (50, 0, 'Then my work here is done. On to the next castle!')]),
    1: dict(colour=0x5090c0, layers=[], levels=['The Frozen Gate', 'The Witch Tower'],
            cards=[(0, 0, 'Frost Keep lies under ice. On the ice you slide until something stops you.')],
            lines=[(50, 1, 'The ice is melting! You broke the spell.'),
                   (50, 0, 'Brr. I hope the next castle is warmer.')]),
    2: dict(colour=0xb05030, layers=[], levels=['The Hot Halls', 'The Drake Nest'],
            cards=[(0, 0, 'Smoke rises from Ember Hold. Push the crate onto the plate to raise the bridge.')],
            lines=[(50, 1, 'The Drake is gone and the fires are out.'),
                   (50, 0, 'Good. My boots were starting to melt.')]),
    3: dict(colour=0x508040, layers=[], levels=['The Muddy Moat', 'The Troll Bridge'],
            cards=[(0, 0, 'Castle Mirewood sinks into the swamp. Take both treasures to open the exit.')],
            lines=[(50, 1, 'The Bog Troll is back in the mud where he belongs.'),
                   (50, 0, 'And I need a bath.')]),
    5: dict(colour=0x604080, layers=[], levels=['The Dark Stair', 'The Shadow Court'],
            cards=[(0, 0, 'No light burns in Castle Nightfall. Take the key, then search the door.')],
            lines=[(50, 1, 'Dawn at last! The Shadow King has fled.'),
                   (50, 0, 'Now I can finally see where I am going.')]),
}

# ---------------------------------------------------------------- levels (the format: the comment above Layout.load)
# Map characters. Tiles: void, water, wall, pit, cracked floor, rubble, ice, flight pad, stairs, tunnel mouth,
# barrier, spirit pad, exit, closed exit, door of key 1 ('.' and the actors stand on floor 3). Actors: Monty, tongue
# creature, walker, host, bomb, treasure, key 1, crate, plate, boss. Their art (ART) uses the castle sheet slots
# 0 floors (stone, dark stone, bridge, plain, ice, water, pit, stairs), 1 walls, 3 open exit, closed exit,
# barrier, hole, doors 1-4, 4 shimmering pads, 5 flashing.
TILE = {' ': 0, '~': 1, '#': 2, '_': 4, ',': 5, '%': 8, '=': 9, 'F': 11, 'H': 15, 'O': 16, 'B': 17, 'S': 18,
        'E': 22, 'X': 23, 'A': 24}
ACTOR = {'m': 0, 't': 3, 'w': 4, 'h': 5, 'o': 9, '$': 10, 'k': 11, 'c': 15, 'p': 16, 'x': 21}
# tile -> frame0, frame1, frame2, decoSlot, decoFrame
ART = {0: (-1, -1, -1, -1, -1), 1: (5, -1, -1, -1, -1), 2: (-1, 0, -1, -1, -1), 3: (0, -1, -1, -1, -1),
       4: (6, -1, -1, -1, -1), 5: (1, -1, -1, -1, -1), 8: (0, 3, -1, -1, -1), 9: (4, -1, -1, -1, -1),
       11: (0, -1, -1, 4, 1), 15: (7, -1, -1, -1, -1), 16: (0, -1, -1, 3, 3), 17: (0, -1, -1, 3, 2),
       18: (0, -1, -1, 5, 0), 22: (0, -1, -1, 3, 0), 23: (0, -1, -1, 3, 1), 24: (0, -1, -1, 3, 4)}
CHANGED = {**ART, 3: (2, -1, -1, -1, -1)}  # a cell changed to floor: bridge, opened door, lowered barrier
BOARDS = {
    0: [dict(rows=['#########',  # walls, pushing, a plate and its bridge, treasures open the exit, the host
                   '#...X...#',
                   '#.$...$.#',
                   '#~~~~~~~#',
                   '#.......#',
                   '#...c.p.#',
                   '#......h#',
                   '#.#.m...#',
                   '#########'], mechs=[(1, 0, 6, 5, [(1, 3, 0)])], hints=[(4, 5), (6, 5), (4, 1)],
             spawners=[(3, 13, 3000, 1)]),
        dict(rows=['#########',  # creatures: the walker's lane and the tongue creature; up the left is safe
                   '#E......#',
                   '#.#####.#',
                   '#.#.t.#.#',
                   '#.##.##.#',
                   '#.=====.#',
                   '#.#####w#',
                   '#m......#',
                   '#########'], hints=[(7, 6), (4, 3), (1, 1)]),
        dict(rows=['#########',  # ice, rubble to search, a key and its door, a script trigger
                   '#E.#....#',
                   '#..A....#',
                   '####====#',
                   '#..#====#',
                   '#k.#====#',
                   '#..%....#',
                   '####..m.#',
                   '#########'], triggers=[(6, 6, 60)], hints=[(3, 6), (1, 5), (3, 2)]),
        dict(rows=['#########',  # a tunnel, stairs, cracked floor
                   '#...E...#',
                   '#.....,.#',
                   '#####O#H#',
                   '#...#...#',
                   '#...#...#',
                   '#O..#...#',
                   '#...#...#',
                   '#m..#...#',
                   '#########'], links=[(1, 6, 5, 3)], hints=[(1, 6), (7, 3), (6, 2)]),
        dict(rows=['#########',  # possession, a barrier, the flight form
                   '#E..##.p#',
                   '#...##.S#',
                   '#~~~##.##',
                   '#.F.##.##',
                   '#BBB##.##',
                   '#...##.##',
                   '#.S.##.##',
                   '#.m.##w##',
                   '#########'], mechs=[(1, 4, 7, 1, [(1, 5, 0), (2, 5, 0), (3, 5, 0)])], links=[(2, 4, 2, 2)],
             hints=[(2, 7), (7, 1), (2, 4)]),
        dict(rows=['#########',  # the boss: three bombs
                   '#.......#',
                   '#.......#',
                   '#...x...#',
                   '#.......#',
                   '#..ooo..#',
                   '#.......#',
                   '#...m...#',
                   '#########'], hints=[(4, 5)])],
    1: [dict(rows=['#######', '#..E..#', '#.....#', '#=====#', '#.....#', '#..m..#', '#######'])],
    2: [dict(rows=['#######', '#..E..#', '#~~~~~#', '#.....#', '#.c.p.#', '#m....#', '#######'],
             mechs=[(1, 0, 4, 4, [(1, 2, 0)])])],
    3: [dict(rows=['#######', '#..X..#', '#.....#', '#$.,.$#', '#.....#', '#..m..#', '#######'])],
    5: [dict(rows=['#######', '#..E..#', '###A###', '#.....#', '#k....#', '#..m..#', '#######'])],
}
for i in (1, 2, 3, 5):  # each castle ends with a small boss room
    BOARDS[i].append(dict(rows=['#######', '#.....#', '#.....#', '#..x..#', '#.....#', '#.ooo.#', '#.....#',
                                '#..m..#', '#######']))
# sprite type: (kind, width, height, layer, ring), animation ids, the ids played once (Actor)
SCRIPTS = [((0, 40, 40, 1, 0), range(40), (2, 8, 9, 11, 15, 16, 17, 18, 28, 30, 35, 36, 38))]
SCRIPTS += [((2, 40, 40, 1, 1), range(3), ())] * 2 + [((2, 40, 40, 1, 2), range(7), (2, 3, 4, 5))]
SCRIPTS += [((2, 40, 40, 1, 1), range(3), ()), ((1, 60, 40, 1, 1), range(4), (2, 3))]
SCRIPTS += [((3, 60, 60, 1, 1), range(5), (1, 2, 3, 4))] * 3 + [((3, 50, 50, 1, 2), (0, 2, 3, 4), (2, 3, 4))]
SCRIPTS += [((4, 40, 40, 1, 2), range(2), ())] * 5 + [((3, 64, 64, 1, 3), range(5), (1, 2, 3, 4))]
SCRIPTS += [((5, 48, 48, 2, -1), range(2), ())] * 2 + [((4, 40, 40, 1, 2), range(2), ())] * 3
SCRIPTS += [((6, 200, 200, 1, -1), range(3), ())]

# ---------------------------------------------------------------- sizes (width x height), read from CastleConstants
def constants(*names):
    src = open('src/main/java/com/ixlelor/mysterycastle/CastleConstants.java').read()
    for n in names:
        table = re.search(n + r' = (\{.*?\});', src, re.S).group(1).replace('new int[0]', '{}')
        yield ast.literal_eval(table.replace('{', '[').replace('}', ']'))


FW, FH, EW, EH, SW, SH, GW, GH, CW, CH = constants(
    'FRAME_WIDTH', 'FRAME_HEIGHT', 'EFFECT_WIDTH', 'EFFECT_HEIGHT', 'BOSS_WIDTH', 'BOSS_HEIGHT', 'GATE_WIDTH',
    'GATE_HEIGHT', 'COLLECTIBLE_WIDTH', 'COLLECTIBLE_HEIGHT')
FRAMES = [list(zip(w, h)) for w, h in zip(FW, FH)]  # per sprite type; 0 = Monty
EFFECTS = list(zip(EW, EH))
# sprite type -> (label, colour); 0 = Monty, 5/10/21 come from castle<i>s.bin
SPRITE = {0: ('P', 0xf0c828), 1: ('C1', 0xdc3c3c), 2: ('C2', 0xe67828), 3: ('C3', 0xc83ca0), 4: ('C4', 0xa01e1e),
          5: ('G', 0x8c5a28), 6: ('O6', 0x28a0a0), 7: ('O7', 0x3c82c8), 8: ('O8', 0x5a5ac8), 9: ('B', 0x505050),
          10: ('$', 0xfadc00), 11: ('K1', 0xff5050), 12: ('K2', 0x50c850), 13: ('K3', 0x5078ff), 14: ('K4', 0xe6e6e6),
          15: ('X', 0x969664), 16: ('=', 0x969696), 17: ('-', 0x787878), 18: ('V1', 0x50dc78), 19: ('V2', 0x50c8e6),
          20: ('V3', 0xb464e6), 21: ('BOSS', 0x6e288c)}
# castle<i>t.bin slots 0..6, eight 72x72 cells each, labelled slot.cell; the level boards name cells by slot and index.
# 0 floors: stone, dark stone, bridge, plain, ice, water, pit, stairs; 1 walls (mixed with the castle colour);
# 2 dimmed layer; 3 open exit, closed exit, raised block, hole, doors of keys 1-4; 4 decoration;
# 5 flashing and 6 glowing (their alternates are castle<i>a.bin blocks 2-6 and 7-11)
TILES = [[0xc8b48c, 0xa08c68, 0x96643c, 0xbea882, 0xaae6fa, 0x285ac8, 0x202020, 0x8c8c96],
         [0x707070, 0x606068, 0x80786c, 0x585050, 0x686e78, 0x7a7060, 0x505860, 0x909090],
         [0x503c64, 0x5a4678, 0x64508c, 0x6e5aa0, 0x7864b4, 0x826ec8, 0x8c78dc, 0x9682f0],
         [0x30c040, 0xc03030, 0x9a9aa0, 0x3c2814, 0xff5050, 0x50c850, 0x5078ff, 0xe6e6e6],
         [0x6e8c3c, 0x8c6e3c, 0x3c6e8c, 0xa05a5a, 0x5aa05a, 0x5a5aa0, 0xa0a05a, 0x5aa0a0],
         [0xf08c28, 0xf0a028, 0xf0b428, 0xf0c828, 0xe66e1e, 0xdc5a14, 0xd2460a, 0xc83200],
         [0x28dcdc, 0x28b4dc, 0x288cdc, 0xdc28dc, 0xb428dc, 0x8c28dc, 0x28dc8c, 0x28dcb4]]
# common: sprite slots 7, 8 (drawn over cell 0.3, half transparent) and 9 (drawn with DARKEN)
COMMON = [[0x8c7850, 0x786446, 0x64503c, 0xa08c64, 0xb4a078, 0x6e6e6e, 0x5a5a5a, 0x464646],
          [0xfff0b4, 0xf0dca0, 0xe6c88c, 0xdcb478, 0xd2a064, 0xc88c50, 0xbe783c, 0xb46428],
          [0xc8c8c8, 0xb4b4b4, 0xa0a0a0, 0x8c8c8c, 0x787878, 0x646464, 0x505050, 0x3c3c3c]]

# ---------------------------------------------------------------- 5x7 font, 5 columns per glyph, bit 0 = top row
FONT = bytes.fromhex(
    '000000000000005f00000007000700147f147f14242a7f2a12231308646236495522500005030000001c2241000041221c00'
    '14083e081408083e080800503000000808080808006060000020100804023e5149453e00427f400042615149462141454b31'
    '1814127f1027454545393c4a49493001710905033649494936064949291e0036360000005636000008142241001414141414'
    '00412214080201510906324979413e7e1111117e7f494949363e414141227f4141221c7f494949417f090909013e4149497a'
    '7f0808087f00417f41002040413f017f081422417f404040407f020c027f7f0408107f3e4141413e7f090909063e4151215e'
    '7f09192946464949493101017f01013f4040403f1f2040201f3f4038403f631408146307087008076151494543007f414100'
    '02040810200041417f0004020102044040404040000102040020545454787f484444383844444420384444487f3854545418'
    '087e0901020c5252523e7f0804047800447d40002040443d007f1028440000417f40007c041804787c080404783844444438'
    '7c14141408081414187c7c080404084854545420043f4440203c4040207c1c2040201c3c4030403c44281028440c5050503c'
    '4464544c44000836410000007f000000413608000804081008')
ASCII = ''.join(map(chr, range(32, 127)))
WHITE = 0xffffff
MUSIC = ['theme', 'boss_fight', 'finale', 'castle0m', 'castle1m', 'castle2m', 'castle3m', 'castle5m']


# ---------------------------------------------------------------- encodings (SpriteReader)
def i32(n):
    return struct.pack('>i', n)


def block(data):
    return i32(len(data)) + data


def utf(s):
    data = s.encode()
    return struct.pack('>H', len(data)) + data


def strtab(strings, skip=False):  # skip: the ignored leading int of readStringArrayPrefixed(true)
    return (i32(0) if skip else b'') + i32(len(strings)) + b''.join(map(utf, strings))


def wav(seconds):
    f = io.BytesIO()
    with wave.open(f, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(bytes(2 * int(8000 * seconds)))
    return f.getvalue()


# ---------------------------------------------------------------- images
def b8(*values):  # signed or unsigned bytes
    return bytes(v & 255 for v in values)


def mix(c, d, f):
    return sum(int((c >> s & 255) * (1 - f) + (d >> s & 255) * f) << s for s in (16, 8, 0))


def glyph(ch):  # the glyph's columns without the empty ones at its sides
    return FONT[(ord(ch) - 32) * 5:][:5].strip(b'\0') or b'\0\0\0'


def width(t):
    return sum(len(glyph(ch)) + 1 for ch in t) - 1


class Img:
    def __init__(self, w, h, c=0, a=0):
        self.w, self.h = w, h
        self.p = bytearray(bytes((c >> 16, c >> 8 & 255, c & 255, a)) * (w * h))

    def rect(self, x, y, w, h, c, a=255):
        x0, x1 = max(x, 0), min(x + w, self.w)
        row = bytes((c >> 16, c >> 8 & 255, c & 255, a)) * max(x1 - x0, 0)
        for yy in range(max(y, 0), min(y + h, self.h)):
            o = (yy * self.w + x0) * 4
            self.p[o:o + len(row)] = row

    def text(self, x, y, t, k, c):
        for ch in t:
            for col in glyph(ch):
                for r in range(7):
                    if col >> r & 1:
                        self.rect(x, y + r * k, k, k, c)
                x += k
            x += k

    def label(self, x, y, w, h, t, c):  # centred lines, as large as they fit
        lines = t.split('\n')
        k = max(1, min((w - 8) // max([1] + [width(s) for s in lines]), (h - 8) // (8 * len(lines) - 1)))
        y += (h - (8 * len(lines) - 1) * k) // 2
        for s in lines:
            self.text(x + (w - width(s) * k) // 2, y, s, k, c)
            y += 8 * k

    def disc(self, x, y, w, h, r, ch, v=255):  # channel ch = v inside an ellipse (r = 1 touches the edges)
        for j in range(h):
            for i in range(w):
                d = (((2 * i + 1 - w) / w) ** 2 + ((2 * j + 1 - h) / h) ** 2) ** .5
                self.p[((y + j) * self.w + x + i) * 4 + ch] = int(v * min(max((r - d) * 5, 0), 1))

    def png(self):
        def chunk(tag, data):
            return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
        n = self.w * 4
        rows = b''.join(b'\0' + self.p[y * n:y * n + n] for y in range(self.h))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sheet(w, h, cells, a=255):
    """A vertical column of w x h cells, each (colour, label): flat colour, 2 px darker border, centred label."""
    im = Img(w, h * len(cells))
    for i, (c, t) in enumerate(cells):
        im.rect(0, i * h, w, h, mix(c, 0, .45), a)
        im.rect(2, i * h + 2, w - 4, h - 4, c, a)
        dark = (c >> 16) * 3 + (c >> 8 & 255) * 6 + (c & 255) < 1000
        im.label(0, i * h, w, h, t, 0xffffff if dark else 0)
    return im.png()


def pic(w, h, c, t):
    return sheet(w, h, [(c, t)])


def sprite(w, h, name, c, a=255, n=4):  # n animation cells, each a little lighter
    return sheet(w, h, [(mix(c, 0xffffff, .12 * i), '%s\n%d' % (name, i)) for i in range(n)], a)


def tiles(s, colours, alt=0):  # one castle sheet: eight 72x72 cells labelled slot.cell
    return sheet(72, 72, [(mix(c, 0xffffff, .08 * alt), '%d.%d' % (s, n)) for n, c in enumerate(colours)])


def font(k, outline=False):
    """BitmapFont: metrics, charset, glyph boxes (x, y, advance, height, yOffset), PNG atlas of white glyphs."""
    o = k if outline else 0
    cw, ch = 6 * k + 2 * o, 8 * k + 2 * o
    im = Img(16 * cw, (len(ASCII) + 15) // 16 * ch, 0xffffff)
    boxes = b''
    for n, c in enumerate(ASCII):
        x, y = n % 16 * cw, n // 16 * ch
        for d in range(9 if outline else 0):
            im.text(x + d % 3 * o, y + d // 3 * o, c, k, 0)
        im.text(x + o, y + o, c, k, 0xffffff)
        boxes += struct.pack('>hhBBb', x, y, len(glyph(c)) * k + 2 * o, 7 * k + 2 * o, -o)
    atlas = im.png()
    return (bytes([0, k, 3 * k, 10 * k, 5 * k, 7 * k]) + utf(ASCII) + struct.pack('>h', 0) + boxes
            + struct.pack('>H', len(atlas)) + atlas)


# ---------------------------------------------------------------- files
def ui():  # GameView.loadStage(2) and (3), then Layout.load, then the overlay sheet
    w = WHITE
    world = Img(750, 480, 0x2850a0, 255)  # 3000x1920 design; castles are drawn by the icon strip
    world.rect(24, 24, 702, 432, 0x3c7832)
    world.label(0, 440, 750, 40, 'MYSTERY LAND', w)
    icons = Img(240, 292 * 8)  # castle marker, anchor (120,172), 8 pulse rows
    for i, f in enumerate((0, 1, 2, 3, 4, 3, 2, 1)):
        c = mix(0x8c8c96, w, .08 * f)
        for x, y, bw, bh in ((30, 40, 50, 132), (160, 40, 50, 132), (40, 80, 160, 92)):
            icons.rect(x, 292 * i + y, bw, bh, mix(c, 0, .45))
            icons.rect(x + 2, 292 * i + y + 2, bw - 4, bh - 4, c)
        icons.rect(100, 292 * i + 122, 40, 50, 0x3c2814)
    marker = Img(240, 240)
    marker.label(0, 0, 240, 240, 'V', 0xf0c828)
    header = Img(1200, 240, 0x503c28, 255)
    header.rect(4, 4, 1192, 232, 0x6e5036)
    header.label(0, 0, 440, 240, 'MYSTERY\nCASTLE', 0xf0c828)
    hint = Img(37, 33)
    for i in range(3):
        hint.rect(6 + 8 * i, 11 * i + 2, 14, 7, w)
    shadow = Img(170, 180)
    shadow.disc(0, 0, 170, 180, 1, 3, 160)
    tabs = Img(80, 190, w)
    tabs.disc(0, 0, 80, 95, .4, 3, 150)
    tabs.disc(0, 95, 80, 95, .7, 3)
    cursor = Img(72, 288)
    overlay = Img(98, 784)
    for i in range(8):
        if i < 4:
            t = (3, 5, 7, 5)[i]
            cursor.rect(0, 72 * i, 72, 72, w)
            cursor.rect(t, 72 * i + t, 72 - 2 * t, 72 - 2 * t, w, 0)
        c = (0xf0c828, 0x30c040, 0xdc3c3c, 0x5078ff, 0xe6e6e6, 0xc83ca0, 0x28dcdc, 0xf08c28)[i]
        overlay.rect(0, 98 * i, 98, 98, c)
        overlay.rect(8, 98 * i + 8, 82, 82, c, 0)
        overlay.label(16, 98 * i + 16, 66, 66, str(i), c)
    symbols = ['>', '=', '<', 'R', '*', 'M', 'm', 'H', '?', '#', 'T', 'S', 'A', 'OK', 'X', '+', '$']
    buttons = sheet(96, 96, [(c, s) for s in symbols for c in (0x3c64c8, 0x6490f0)])  # normal, pressed
    images = [world.png(), icons.png(), marker.png(), pic(250, 350, SPRITE[0][1], 'MONTY'), header.png(),
              header.png(), sheet(56, 56, [SPRITE[t][::-1] for t in (11, 12, 13, 14)]), buttons, buttons,
              hint.png(), pic(60, 60, 0xdc3c3c, '+'), shadow.png(), tabs.png(),
              sheet(158, 141, [(0xf0c828, '<'), (0xf0c828, '>')]),
              sheet(110, 110, [(0x646464, 'X'), (0x30c040, 'GO'), (0x5078ff, '?'), (0xfadc00, 'OK')]),
              cursor.png(), overlay.png()]
    return b''.join(map(block, images))


def common():  # CastleRenderer.loadCommon: sprite slots 7-9, then four masks (red channel becomes alpha)
    data = b''
    for s, cs in enumerate(COMMON):
        data += block(sheet(72, 72, [(c, '%d.%d' % (s + 7, n)) for n, c in enumerate(cs)], 170 if s == 1 else 255))
    for r in (.5, .6, .7, .8):
        mask = Img(216, 216, 0, 255)
        mask.disc(0, 0, 216, 216, r, 0)
        data += block(mask.png())
    return data


def actors():  # Actor.loadResources(8): sprite types 1..21 (FRAME counts), then the 15 effects
    data = b''.join(block(sprite(w, h, *SPRITE[t])) for t in range(1, 22) for w, h in FRAMES[t])
    # the form changes on cell 4 of effect 1 (transformation), so it has eight cells
    return data + b''.join(block(sprite(w, h, 'E%d' % i, 0xa0e0ff, 170, 8 if i == 1 else 4))
                           for i, (w, h) in enumerate(EFFECTS))


def castle(i):
    """castle<i>t.bin, castle<i>a.bin and castle<i>s.bin of castle i."""
    pal = [[mix(c, STORY[i]['colour'], .35) if s == 1 else c for c in cs] for s, cs in enumerate(TILES)]
    t = b''.join(block(tiles(s, cs)) for s, cs in enumerate(pal))
    a = block(sheet(72, 72, [(mix(c, 0xffffff, .5), 'L.%d' % n) for n, c in enumerate(TILES[0])]))
    a += b''.join(block(tiles(s, pal[s], f)) for s in (5, 6) for f in range(1, 6))
    s = block(sprite(SW[i][0], SH[i][0], 'BOSS', SPRITE[21][1]))
    s += b''.join(block(sprite(w, h, 'G', SPRITE[5][1])) for w, h in zip(GW[i], GH[i]))
    return t, a, s + block(sprite(CW[i], CH[i], '$', SPRITE[10][1]))


def castle_d(i):  # CastleScreen.startEpisode: readLayers, loadAssets, scripts, overrides, voice
    st, name = STORY[i], NAMES[2 * i]
    c, cards, lines = st['colour'], st['cards'], st['lines']
    data = block(b'') + i32(6) + b''.join(map(i32, (len(st['levels']), c, mix(c, 0, .5), 0xffff80, WHITE, 0xffe070)))
    data += block(b''.join(b8(6 + len(keys), *head, *keys) for *head, keys in st['layers']))
    for image in (pic(300, 480, mix(c, 0, .3), name), pic(600, 360, c, name),  # grid background, end picture
                  pic(250, 350, mix(c, WHITE, .3), 'KEEPER'), pic(290, 100, c, name), pic(56, 56, 0x3c2d1e, '')):
        data += block(image)
    data += i32(0) + b''.join(map(utf, st['levels'])) + strtab([x[-1] for x in cards], True)
    data += strtab([x[-1] for x in lines], True)
    data += block(b''.join(b8(level, 0, chapter, n) for n, (level, chapter, _) in enumerate(cards)))
    data += block(b''.join(b8(event, speaker, 0, n) for n, (event, speaker, _) in enumerate(lines)))
    return data + block(b'') * 23 + block(wav(.1))  # unused block, 22 empty script overrides, voice


def scripts():  # res/raw/scripts.bin: one row per sprite type (Actor.loadScripts)
    rows = b''
    for t, (head, ids, once) in enumerate(SCRIPTS):
        rows += block(b8(*head) + b''.join(b8(6 + n, a, -1, first, a in once, 3 if a in once else 5, *range(n))
                                           for a in ids for first, n in [track(t, head[0], a)]))
    return rows


def track(t, kind, a):  # (first painter, steps) of animation a of sprite type t; the track runs over cells 0..3
    if t == 0:  # Monty's animation a shows his sheet a % 27, so the screen tells which one runs
        return a % 27, 20 if a == 9 else 4  # search: step 16 opens the cell
    if t == 9 and a == 2:
        return 2, 12  # explosion (the large painter); step 9 hits the boss
    return int(kind == 3 and a == 3), 4  # a block falls into a tunnel with painter 1 of type 6


def board(rows, mechs=(), links=(), triggers=(), hints=(), spawners=()):  # one level of castle<i>.bin (Layout.load)
    w, h = len(rows[0]), len(rows)
    cells = ''.join(rows)
    tiles = [TILE.get(c, 3) for c in cells]
    actors = sorted((ACTOR[c], n % w, n // w, 2) for n, c in enumerate(cells) if c in ACTOR)
    # no wall bits between cells: the walls are wall tiles
    data = b8(w, h, *tiles) + bytes(w * h) + b''.join(b8(*[ART[t][k] for t in tiles]) for k in range(5))
    data += b8(len(CHANGED)) + b''.join(b8(t, *a) for t, a in CHANGED.items())
    data += b8(len(actors), *sum(actors, ()), len(mechs))
    for group, mode, x, y, targets in mechs:
        data += b8(group, mode, x, y, len(targets), *sum(targets, ()))
    data += b8(len(spawners)) + b''.join(b8(t, e) + struct.pack('>H', ms) + b8(m) for t, e, ms, m in spawners)
    return data + b''.join(b8(len(x), *sum(x, ())) for x in (links, triggers, hints))


def levels_and_scripts():
    write(RAW + 'scripts.bin', scripts())
    for i, boards in BOARDS.items():
        write(ASSETS + 'castle%d.bin' % i, b''.join(block(board(**b)) for b in boards))


def write(path, data):
    with open(path, 'wb') as f:
        f.write(data)


def main():
    os.makedirs(ASSETS, exist_ok=True)
    raw = {'font': font(8), 'font_small': font(2), 'font_select': font(10, True), 'misc': strtab(MISC),
           'help': strtab(HELP), 'labels': strtab(LABELS), 'castles': strtab(NAMES), 'credits': strtab(CREDITS),
           'ui': ui(), 'common': common(), 'actors': actors(), 'sound': block(wav(.1)) * 20,
           'monty': b''.join(block(sprite(w, h, 'P%d' % n, SPRITE[0][1])) for n, (w, h) in enumerate(FRAMES[0]))}
    for name in ('common', 'monty', 'actors'):  # the _s twins are read on small boards only
        raw[name + '_s'] = raw[name]
    for name, data in raw.items():
        write(RAW + name + '.bin', data)
    for name in MUSIC:
        write(RAW + name + '.wav', wav(1))
    write(ASSETS + 'preload.bin', block(pic(600, 300, 0x28285a, 'MYSTERY\nCASTLE'))
          + block(pic(600, 960, 0x1e1e46, '')))
    write(ASSETS + 'posters.bin', b''.join(block(pic(600, 400, c, 'POSTER %d' % (n + 1))) for n, c in enumerate(
        (0xc83232, 0x32c832, 0x3232c8, 0xc8c832, 0xc832c8, 0x32c8c8))))
    for i in CASTLES:
        for part, data in zip('tas', castle(i)):
            write(ASSETS + 'castle%d%s.bin' % (i, part), data)
            write(ASSETS + 'castle%d%s_s.bin' % (i, part), data)
        write(ASSETS + 'castle%dd.bin' % i, castle_d(i))
    levels_and_scripts()


if __name__ == '__main__':
    main()
