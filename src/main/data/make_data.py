#!/usr/bin/env python3
"""Writes the data files of Mystery Castle: placeholder art and silent audio.

Run from the repository root:  python3 src/main/data/make_data.py
Art is flat colour with a darker border and a label; audio is silence (WAV, PCM 16-bit mono 8 kHz).
The layouts follow the reading code: SpriteReader (blocks, strings), BitmapFont, GameView.loadStage /
loadAssets, CastleRenderer, Actor and CastleScreen.startEpisode. Standard library only.
"""
import io
import os
import struct
import wave
import zlib

RAW, ASSETS = 'src/main/res/raw/', 'src/main/assets/'
CASTLES = (0, 1, 2, 3, 5)  # MainActivity's levelValues

# ---------------------------------------------------------------- texts
MISC = [
    'Level %n%: %name%', 'Level', 'Castle', 'Score',
    'Well done!', 'You found the way out of this room.',
    'Oh no!', 'A creature caught Monty.', 'Monty fell off the bridge.', 'That was a bad idea.',
    'Monty gave up on this room.',
    'Loading...', 'Castle complete!', '%subtitle% is free again!<brk>%boss% will trouble no one now.',
    'No lives left. Would you like to look at our other games?', 'Tap to continue',
    'Skip this room?', 'You have %remaining% of %total% skips left. Skip this room?',
    'Stuck?', 'You can skip a room from the pause menu.',
    'Quit?', 'Do you really want to quit the game?',
    'NEW', '%name%: %n% rooms to explore.', 'Choose a room.',
    'New castle!', '%name% is open for you now.',
    'You have freed every castle!', '%name%: beat the boss in %n% rooms.',
    'The boss waits in the last room.', 'Choose a room to play.']
HOW = ('How to play<brk>Swipe or tap to move Monty. Push blocks onto plates, take every treasure to open '
       'the exit, and keep away from the creatures.<brk>The menu button lets you restart, skip or leave a room.')
HELP = [
    HOW + '<brk>Mystery Castle %version%', HOW + '<brk>Mystery Castle %version%',
    'Phew! That was the last room of this castle.', 'The halls are quiet and the castle folk are free.',
    'But the map shows more castles full of mysteries.', 'Each one hides a keeper who must be stopped.',
    'Time for a short rest...', '...and then on to the next adventure!',
    'The Stone Golem crumbled to dust in the great hall.', 'The bells of Greystone ring again.',
    'The spell of the Ice Witch has melted away.', 'Spring returns to Frost Keep.',
    'The Fire Drake flew off over the mountains.', 'The forges of Ember Hold warm the town again.',
    'The Bog Troll sank back into the swamp.', 'The road through Mirewood is safe again.']
LABELS = ['Continue', 'Menu', 'Back', 'Restart', 'Options', 'Mute music', 'Play music', 'Skip room',
          'How to play', 'Levels', 'Step back', 'Use', 'Achievements', 'OK', 'Quit game', 'More games',
          'Get castle']
NAMES = ['Castle Greystone', 'the Stone Golem', 'Frost Keep', 'the Ice Witch', 'Ember Hold', 'the Fire Drake',
         'Castle Mirewood', 'the Bog Troll', 'More games', 'the Studio', 'Castle Nightfall', 'the Shadow King',
         'Sky Tower', 'the Storm Giant', 'Sunken Fort', 'the Sea Serpent']
CREDITS = ['Mystery Castle', 'A puzzle adventure', 'Game design', 'Ixlelor', 'Programming', 'Ixlelor',
           'Many helping hands', 'Art and sound', 'Placeholders', 'Thank you', 'for playing!',
           'See you soon!']

# Per castle: colour, level names (colours[0] = their count), intro cards, dialogue lines.
# cards: (level, chapter, text) -> scriptB record [level, 0, chapter, nameTable index]; a level's cards in a row.
# lines: (event, speaker, text) -> scriptA record [event, speaker, 0, levelNames index]; an event's lines in a row.
# Event 50 = castle exit reached (then the castle-complete card and the credits); level triggers add more events.
# layers: (type, variant, pause/100, mode, step/20, keyframes) animated-tile records (CastleRenderer.readLayers).
STORY = {
    0: dict(colour=0x6070a0, layers=[],
            levels=['The Gatehouse', 'The Courtyard', 'The Great Hall', 'The Library', 'The Ice Cellar',
                    'The Throne Room'],
            cards=[(0, 0, 'Monty has found a way into Castle Greystone. Something strange is going on inside...'),
                   (0, 0, 'Find the exit of every room. Push the blocks, mind the creatures and take the '
                             'treasures.')],
            lines=[(50, 1, 'You did it, Monty! The Stone Golem is beaten.'),
                   (50, 0, 'It was not easy. Those blocks were heavy!'),
                   (50, 1, 'Greystone is free again. Thank you, brave one.'),
                   (50, 0, 'Then my work here is done. On to the next castle!')]),
    1: dict(colour=0x5090c0, layers=[], levels=['The Frozen Gate', 'The Witch Tower'],
            cards=[(0, 0, 'Frost Keep lies under ice and snow. Watch your step on the slippery floors!')],
            lines=[(50, 1, 'The ice is melting! You broke the spell.'),
                   (50, 0, 'Brr. I hope the next castle is warmer.')]),
    2: dict(colour=0xb05030, layers=[], levels=['The Hot Halls', 'The Drake Nest'],
            cards=[(0, 0, 'Smoke rises from Ember Hold. The Fire Drake has made it his home.')],
            lines=[(50, 1, 'The Drake is gone and the fires are out.'),
                   (50, 0, 'Good. My boots were starting to melt.')]),
    3: dict(colour=0x508040, layers=[], levels=['The Muddy Moat', 'The Troll Bridge'],
            cards=[(0, 0, 'Castle Mirewood sinks deeper into the swamp every day.')],
            lines=[(50, 1, 'The Bog Troll is back in the mud where he belongs.'),
                   (50, 0, 'And I need a bath.')]),
    5: dict(colour=0x604080, layers=[], levels=['The Dark Stair', 'The Shadow Court'],
            cards=[(0, 0, 'No light burns in Castle Nightfall. Only the Shadow King is awake.')],
            lines=[(50, 1, 'Dawn at last! The Shadow King has fled.'),
                   (50, 0, 'Now I can finally see where I am going.')]),
}

# ---------------------------------------------------------------- sizes (CastleConstants; width x height)
MONTY = [(63, 81), (60, 85), (105, 85), (88, 86), (59, 77), (72, 81), (108, 118), (91, 85), (99, 97), (62, 79),
         (77, 79), (99, 111), (85, 98), (99, 132), (52, 71), (88, 55), (66, 60), (61, 76), (72, 87), (66, 98),
         (72, 92), (72, 87), (66, 98), (72, 92), (99, 99), (130, 135), (79, 81)]
ACTORS = {1: [(72, 100)], 2: [(76, 123)], 3: [(65, 64)], 4: [(90, 100)], 6: [(72, 110), (133, 158), (146, 156)],
          7: [(72, 110)], 8: [(72, 110)], 9: [(77, 71), (75, 78), (247, 234)], 11: [(59, 31)], 12: [(59, 31)],
          13: [(59, 31)], 14: [(59, 31)], 15: [(49, 66)], 16: [(72, 72)], 17: [(72, 72)], 18: [(50, 58)],
          19: [(50, 58)], 20: [(50, 58)]}
EFFECTS = [(122, 166), (168, 168), (128, 128), (72, 72), (170, 155), (125, 83), (125, 81), (122, 122),
           (122, 128), (75, 75), (110, 110), (58, 58), (53, 61), (24, 24), (115, 127)]
SWITCH = {0: (216, 224), 1: (188, 218), 2: (180, 205), 3: (214, 213), 5: (216, 210)}
GATES = {0: [(69, 94), (69, 94)], 1: [(81, 89)], 2: [(52, 101)], 3: [(51, 85), (62, 85)], 5: [(83, 89)]}
COLLECT = {0: (44, 30), 1: (51, 53), 2: (50, 48), 3: (50, 48), 5: (39, 45)}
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


def sprite(w, h, name, c, a=255):  # four animation cells, each a little lighter
    return sheet(w, h, [(mix(c, 0xffffff, .12 * i), '%s\n%d' % (name, i)) for i in range(4)], a)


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
    symbols = ['>', '=', '<', 'R', '*', 'M', 'm', '>>', '?', '#', 'v', '^', 'A', 'OK', 'X', '+', '$']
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
    data = b''.join(block(sprite(w, h, *SPRITE[t])) for t in range(1, 22) for w, h in ACTORS.get(t, []))
    return data + b''.join(block(sprite(w, h, 'E%d' % i, 0xa0e0ff, 170)) for i, (w, h) in enumerate(EFFECTS))


def castle(i):
    """castle<i>t.bin, castle<i>a.bin and castle<i>s.bin of castle i."""
    pal = [[mix(c, STORY[i]['colour'], .35) if s == 1 else c for c in cs] for s, cs in enumerate(TILES)]
    t = b''.join(block(tiles(s, cs)) for s, cs in enumerate(pal))
    a = block(sheet(72, 72, [(mix(c, 0xffffff, .5), 'L.%d' % n) for n, c in enumerate(TILES[0])]))
    a += b''.join(block(tiles(s, pal[s], f)) for s in (5, 6) for f in range(1, 6))
    s = block(sprite(*SWITCH[i], 'BOSS', SPRITE[21][1])) + b''.join(block(sprite(w, h, 'G', SPRITE[5][1]))
                                                                   for w, h in GATES[i])
    return t, a, s + block(sprite(*COLLECT[i], '$', SPRITE[10][1]))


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


def levels_and_scripts():
    """TO BE WRITTEN from the board spec: the level boards assets/castle<i>.bin (format: Layout's reading code;
    castle<i>.bin's presence unlocks castle i on the map) and the raw resource scripts.bin (22 sceneData rows,
    Actor.loadScripts). Until then only an empty scripts.bin placeholder."""
    if not os.path.exists(RAW + 'scripts.bin'):
        write(RAW + 'scripts.bin', b'')


def write(path, data):
    with open(path, 'wb') as f:
        f.write(data)


def main():
    os.makedirs(ASSETS, exist_ok=True)
    raw = {'font': font(8), 'font_small': font(2), 'font_select': font(10, True), 'misc': strtab(MISC),
           'help': strtab(HELP), 'labels': strtab(LABELS), 'castles': strtab(NAMES), 'credits': strtab(CREDITS),
           'ui': ui(), 'common': common(), 'actors': actors(), 'sound': block(wav(.1)) * 20,
           'monty': b''.join(block(sprite(w, h, 'P%d' % n, SPRITE[0][1])) for n, (w, h) in enumerate(MONTY))}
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
