#!/usr/bin/env python3
"""Writes every resource file of both ports into src/main/resources/.

    python3 tools/genres.py

Python 3, standard library only. Each format is the one its reader parses:
sytaren/GameCanvas.java (Nokia, 128x128), game/GameScreen.java and game/SoundPlayer.java (MIDP 2,
208x208). Everything written is a placeholder: flat-colour images, plain texts, a handful of
hand-made levels repeated to fill the 100 records, short tones.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%-16s %6d bytes' % (name, len(data)))


# ---------------------------------------------------------------- strings (set 0, ids 0..84)

HELP = ("Collect every coin to finish a level. @ Walk with left and right, climb ladders with up "
        "and down. Down also lets go of a rope. @ Fire digs a hole in the brick ahead of you, "
        "one step down. You can fall through it, and it fills again after ten seconds. Solid "
        "blocks cannot be dug. @ Enemies fall into holes and climb out again. If one catches "
        "you, you lose a life. @ @ Items: gems give points, the bonus shows hidden items for a "
        "while, the shield freezes enemies, the heart gives a life. @ @ Every tenth level is "
        "timed. Each level shows a code: enter it from the main menu to start there. Either soft "
        "key pauses the game.")
ABOUT = ("Sytaren @ A ladder and dig game for Java phones. @ @ Levels, texts, sounds and "
         "images are placeholders.")
TAGLINES = ["Find the coins.", "Hang on!", "Mind your step.", "Dig deep.", "Up and down.",
            "They are coming.", "Keep moving.", "Look below.", "A long way down.",
            "Rope walker.", "Hide and dig.", "Almost there.", "Stay calm."]

TEXTS = {
    0: "New game", 2: "Enter code", 3: "Help", 4: "Options", 5: "About", 6: "Exit",
    7: "Enter level code", 8: "Wrong code!",
    10: "Paused", 11: "Continue", 12: "Help", 13: "Options", 14: "Main menu",
    16: "Level", 17: "Level", 19: "Code: ",
    20: "Bonus level", 22: "The next level is timed: 60 seconds. Each second left gives 100 points.",
    24: "Well done!", 28: "Time bonus: ", 31: "points", 32: "points",
    34: "Ouch! Try again.", 35: "Time is up!",
    36: "Congratulations!", 37: "You have cleared every level.",
    39: "Score: ", 40: "points", 41: "points", 43: "Game over",
    45: "Sound: on", 46: "Sound: off", 47: "Arrows: on", 48: "Arrows: off",
    49: "Minimap: on", 50: "Minimap: off", 51: "Vibration: on", 52: "Vibration: off",
    53: "Help", 54: HELP, 56: "Back", 57: "About", 58: ABOUT,
    72: "Lv", 73: "Lives", 74: "Score", 75: "Score",
    76: "Menu", 78: "OK", 81: "Up", 82: "More", 83: "Retry", 84: "Exit",
}
for i, t in enumerate(TAGLINES):
    TEXTS[59 + i] = t
STRING_COUNT = 85


def strings_blob():
    out = b''
    for i in range(STRING_COUNT):
        s = TEXTS.get(i, '')
        # no '&' (a word lookup that throws); no word wider than the 116 px help box
        assert '&' not in s and len(max(s.split(' ') + [''], key=len)) <= 16, s
        out += s.encode('iso-8859-1') + b'\0'
    return out


# ---------------------------------------------------------------- frame tables and images

TILE = (18, 18, 9, 9)     # a full cell, drawn at the cell centre
STAND = (12, 18, 6, 6)    # character drawn at (x+6|x+9, y+6): feet on the cell bottom
MID = (12, 18, 6, 9)      # character drawn at the cell centre (x+9, y+9)
DIG_R = (12, 18, 0, 6)    # digging right, drawn at (x-1, y+6)
DIG_L = (12, 18, 12, 6)   # digging left, drawn at (x+16, y+6)
SPARES = 3                # extra frames per set, copies of the set's last frame


def bottom(h):            # an 18-wide bar standing on the cell bottom
    return (18, h, 9, h - 9)


def chars(n, stand=(), dig_r=(), dig_l=()):
    return [STAND if f in stand else DIG_R if f in dig_r else DIG_L if f in dig_l else MID
            for f in range(n)]


CAP = (6, 10, 3, 10)
NOKIA = [
    [(64, 16, 32, 16), (64, 8, 32, 4)],                                  # 0 loading logo, footer
    [(128, 128, 64, 64)],                                                # 1 title screen
    [(96, 32, 41, 16), (6, 6, 3, 3), (6, 6, 3, 3), (6, 6, 3, 3),         # 2 logo, marker, -, -,
     (12, 12, 6, 6), (16, 10, 8, 5), CAP, CAP],                          #   timer, key, caps
    [TILE] * 3 + [bottom(15), bottom(10), bottom(5),                     # 3 -, refill stages,
                  (18, 3, 9, 6), (10, 18, 5, 9),                         #   rope, ladder,
                  (8, 8, 4, 4), (12, 4, 6, 2), (4, 12, 2, 6), (14, 14, 7, 7),  # coin, bonus, shield, life
                  (6, 10, 3, 5), (10, 6, 5, 3), (10, 10, 5, 5),          #   score items
                  bottom(2), (16, 16, 8, 8), (16, 16, 8, 8), TILE, TILE],  # hole, brick x2, solid x2
    chars(22, stand=list(range(6)) + [18, 19]),                          # 4 chaser (file type 13)
    chars(22, stand=range(6)),                                           # 5 patroller (type 14)
    chars(33, stand=[16, 17] + list(range(23, 33)),                      # 6 player
          dig_r=range(8, 11), dig_l=range(11, 14)),
    [TILE] * 4 + [(16, 16, 8, 8)] * 4,                                   # 7 solid x4, brick x4
]
DOT = (4, 4, 2, 2)
MIDP2 = [
    [(64, 16, 32, 16), (64, 8, 32, 4)],                                  # 0 loading logo, footer
    [(208, 208, 104, 104)],                                              # 1 title screen
    [(160, 48, 80, 24), (8, 8, 4, 4), (8, 8, 4, 4), (8, 8, 4, 4),        # 2 logo, marker, arrows,
     (12, 12, 6, 6), (16, 10, 8, 5), CAP, CAP],                          #   timer, key, caps
    # 3: hole stages f0 (almost whole) .. f11 (almost gone), drawn over the map; -, rope and
    # ladder go into the scrolling back buffer, which is never cleared, so they cover the cell.
    [bottom(18 - 3 * i // 2) for i in range(12)] + [TILE, TILE, TILE,
     (8, 8, 4, 4), (12, 4, 6, 2), (4, 12, 2, 6), (14, 14, 7, 7),          # coin, bonus, shield, life
     (6, 10, 3, 5), (10, 6, 5, 3), (10, 10, 5, 5)],                      # score items
    [TILE] * 9,                                                          # 4 walls, dug hole, background
    [DOT] * 17,                                                          # 5 decorations
    [DOT] * 11,                                                          # 6 decorations
    chars(28, stand=list(range(6)) + [20, 21]),                          # 7 chaser
    chars(32, stand=range(12)),                                          # 8 patroller
    chars(22, stand=[18, 19], dig_r=range(8, 12), dig_l=range(12, 16)),  # 9 player (rope, climb, dig)
    chars(28, stand=list(range(6, 22)) + list(range(24, 28))),           # 10 player (walk, rest)
    [TILE] * 20,                                                         # 11 walls
    [TILE] * 21,                                                         # 12 walls
]
COLOURS = [(255, 128, 0), (110, 40, 160), (255, 230, 0), (255, 255, 255), (20, 90, 40),
           (230, 30, 30), (0, 230, 230), (150, 150, 150), (230, 0, 220), (0, 170, 255),
           (110, 255, 110), (150, 95, 50), (215, 90, 40)]


def frame_records(frames):
    """Lays the frames of one set side by side in a strip; spares repeat the last frame."""
    recs, x = [], 0
    for (w, h, ox, oy) in frames:
        recs.append((x, 0, w, h, ox, oy))
        x += w
    return recs + [recs[-1]] * SPARES


def d0(sets, index_at):
    tables = [frame_records(s) for s in sets]
    out = b''.join(struct.pack('<H', len(t)) for t in tables)
    for t in tables:
        out += b''.join(struct.pack('<6h', *r) for r in t)
    text_at = len(out)
    out += strings_blob()
    assert len(out) <= index_at, (len(out), index_at)
    out += b'\0' * (index_at - len(out))
    # default file 0; set 0: count, file 0 (D0 itself), offset of string 0
    out += struct.pack('<BBBH', 0, STRING_COUNT, 0, text_at)
    return out


def png(w, h, rgb):
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- level codes

def codes():
    # 3839 = 0xFFE - 0x100 + 1 values; 2533 is prime to it, so the 99 codes are distinct.
    return [0x100 + (i * 2533 + 935) % 3839 for i in range(1, 100)]


# ---------------------------------------------------------------- levels

# One char per cell, 21 columns x 15 rows (playfield rows 0..14; the game adds a solid floor
# below row 14). Cells: . empty  $ coin (1)  B brick (2)  # solid (3)  - rope (4)  H ladder (5)
# Pickups on empty cells: a +50 (6)  b +75 (7)  c +100 (8)  n bonus (9)  i shield (10)
# l extra life (11); x = a brick hiding a +50 pickup. Enemies: E chaser (13)  F patroller (14).
# P = start.
CELL = {'.': 0, '$': 1, 'B': 2, '#': 3, '-': 4, 'H': 5}
PICKUP = {'a': 6, 'b': 7, 'c': 8, 'n': 9, 'i': 10, 'l': 11}
ENEMY = {'E': 13, 'F': 14}

LAYOUTS = [
    # A: first steps: a ladder, a brick ledge, coins, one gem
    """
.....................
.....................
.....................
.....................
.....................
.....................
.....................
.....................
.....................
.....................
...$$$$..............
..BBBBBBH............
........H............
........H............
.P..$...H...a..$...$.
""",
    # B: rope bridge; the coins under the ledges need a dug hole
    """
.....................
.....................
.....................
.....................
.....................
.....................
.....................
.$.$..............$..
#BBBBH---------HBBBB#
.....H.........H.....
.....H....$....H.....
BBBBBH.BBBBBBB.HBBBBB
.$...H.........H...$.
.....H.........H.....
P..b.H....F....H...l.
""",
    # C: dig to reach the rope; a hidden gem under the bonus
    """
.....................
.....................
.....................
.....................
...$......c......$...
##H######BBB######H##
..H...............H..
..H..$---------$..H..
..H...............H..
BBBBBBBBHxBHBBBBBBBBB
........H..H.........
..$.....H..H.....$...
###BBB..H..H..BBB###.
........H..H.........
P...n...H.EH..i...F..
""",
    # D: three storeys, ropes, two chasers
    """
.....................
.....................
.$$...c.......l..$$..
##HBBBBBBBBBBBBBBBH##
..H...............H..
..H...$.......$...H..
..H...E...........H..
BBBBBBBBBBHBBBBBBBBBB
..........H..........
.$--------H--------$.
..........H..........
####H#BBBBBBBBB#H####
....H...........H....
....H....$.$....H....
P...H...........H..E.
""",
    # E: under the floors: every coin lies below a brick floor; the lowest floor is brick on
    # the solid ground, so a hole dug in it traps an enemy (a hole over open space is a shaft)
    """
.....................
.....................
.....................
.....................
.....................
..........Pi.........
H####BBBBBBBBBBB####H
H....$...-----.$....H
H...................H
H##BBBB#######BBBB##H
H.....$.......$.....H
H.........E.........H
HBBBBB###B###BBBBBB#H
H..$.....$.....F.$..H
BBBBBBBBBBBBBBBBBBBBB
""",
]


def parse_layout(text, mirror):
    rows = text.strip('\n').split('\n')
    assert len(rows) == 15 and all(len(r) == 21 for r in rows), text
    grid, pickups, enemies, start = [], [], [], None
    for r, line in enumerate(rows):
        if mirror:
            line = line[::-1]
        row = []
        for c, ch in enumerate(line):
            if ch in CELL:
                row.append(CELL[ch])
            elif ch == 'x':
                row.append(2)
                pickups.append((6, c, r))
            else:
                row.append(0)
                if ch in PICKUP:
                    pickups.append((PICKUP[ch], c, r))
                elif ch in ENEMY:
                    enemies.append((ENEMY[ch], c, r))
                else:
                    assert ch == 'P', ch
                    start = (c, r)
        grid.append(row)
    return grid, pickups, enemies, start


def check_level(grid, pickups, enemies, start):
    """Asserts the level can be won: from every place the player can reach, every coin (and
    every pickup) can still be reached, walking, climbing, hanging, falling and digging down
    through one brick, as GameCanvas.updatePlayer/handleGameInput allow. Also checks the
    player never gets stuck between two walls, and the ladder route nodes of loadMap."""
    full = [[0] * 21 for _ in range(3)] + [[0 if t == 1 else t for t in row] for row in grid]
    full.append([3] * 21)

    def t(c, r):
        return full[r][c] if 0 <= c < 21 and 0 <= r < 19 else 3

    def fall(c, r, seen):                 # gravity: stops on a rope, a ladder or support
        while True:
            seen.add((c, r))
            if t(c, r) in (4, 5) or t(c, r + 1) in (2, 3, 5):
                return c, r
            r += 1

    def moves(c, r):
        here, below = t(c, r), t(c, r + 1)
        out = []
        for d in (-1, 1):
            if t(c + d, r) in (0, 4, 5):
                out.append(((c + d, r), ()))
            # dig: the cell ahead is open, the one below it an intact brick, and below that
            # open, so the player drops through the hole
            if here != 4 and t(c + d, r) in (0, 4, 5) and r + 1 < 18 and t(c + d, r + 1) == 2 \
                    and t(c + d, r + 2) in (0, 4):
                out.append(((c + d, r + 2), ((c + d, r), (c + d, r + 1))))
        if here == 5 and t(c, r - 1) in (0, 4, 5):
            out.append(((c, r - 1), ()))
        if below == 5:
            out.append(((c, r + 1), ()))
        elif below in (0, 4):
            out.append(((c, r + 1), ()))
        return out

    def reach(pos):
        cells, todo, done = set(), [pos], set()
        while todo:
            p = todo.pop()
            if p in done:
                continue
            done.add(p)
            for (q, passed) in moves(*p):
                cells.update(passed)
                todo.append(fall(q[0], q[1], cells))
        return done, cells | done

    for r in range(3, 18):
        for c in range(21):
            assert not (t(c, r) == 5 and t(c, r + 1) == 4), 'ladder over rope'
    first = fall(start[0], start[1] + 3, set())
    states, _ = reach(first)
    wanted = {(c, r + 3) for r in range(15) for c in range(21) if grid[r][c] == 1}
    wanted |= {(c, r + 3) for _, c, r in pickups}
    for (c, r) in states:
        standing = t(c, r) != 4 and not (t(c, r) == 5 and t(c, r + 1) in (0, 5))
        assert not (standing and t(c, r + 1) != 5 and t(c - 1, r) in (2, 3)
                    and t(c + 1, r) in (2, 3)), ('stuck', c, r)
        missing = wanted - reach((c, r))[1]
        assert not missing, ('unreachable from', (c, r - 3), sorted(missing))
    for _, c, r in enemies:
        assert grid[r][c] == 0
    nodes = 0
    for r in range(3, 19):
        for c in range(21):
            if t(c, r) != 5:
                continue
            nodes += t(c, r - 1) == 0
            side = any(t(s, r) not in (2, 3) and (t(s, r) in (4, 5) or t(s, r + 1) in (2, 3, 5))
                       for s in (c - 1, c + 1) if 0 <= s < 21)
            nodes += t(c, r + 1) in (2, 3) or side
    assert nodes <= 50, nodes
    return nodes


def record(grid, pickups, enemies, start):
    out = bytearray()
    for row in grid:
        cells = row + [0]
        out += bytes(cells[2 * k] << 4 | cells[2 * k + 1] for k in range(11))
    out.append(len(pickups))
    for p in pickups:
        out += bytes(p)
    out.append(len(enemies))
    for e in enemies:
        out += bytes(e)
    return bytes(out + bytes(start))


def level_records():
    recs = []
    for n in range(100):
        level = parse_layout(LAYOUTS[n % len(LAYOUTS)], (n // len(LAYOUTS)) % 2 == 1)
        check_level(*level)
        recs.append(record(*level))
    return recs


# ---------------------------------------------------------------- sounds

NOTE = {'-': 0, 'C': 1, 'C#': 2, 'D': 3, 'D#': 4, 'E': 5, 'F': 6, 'F#': 7, 'G': 8,
        'G#': 9, 'A': 10, 'A#': 11, 'B': 12}
DURATION = {1: 0, 2: 1, 4: 2, 8: 3, 16: 4, 32: 5}   # whole, half, 1/4, 1/8, 1/16, 1/32


def nokia_tone(notes, tempo=14):
    """Smart Messaging ringing tone: 2 commands, one pattern; notes are (name, 1/n)."""
    bits = []

    def put(value, n):
        bits.extend((value >> (n - 1 - i)) & 1 for i in range(n))

    def align():
        while len(bits) % 8:
            bits.append(0)

    put(2, 8)                                     # command length: 2 commands
    put(0b0100101, 7)                             # ringing-tone programming
    align()
    put(0b0011101, 7)                             # sound
    put(0b001, 3)                                 # basic song
    put(0, 4)                                     # no title
    put(1, 8)                                     # one pattern
    put(0, 3); put(0, 2); put(0, 4)               # pattern header, part A, no loop
    put(len(notes) + 2, 8)                        # instructions in the pattern
    put(0b010, 3); put(1, 2)                      # scale 2 (A = 880 Hz)
    put(0b100, 3); put(tempo, 5)                  # tempo (14 = 125 bpm)
    for name, dur in notes:
        put(0b001, 3); put(NOTE[name], 4); put(DURATION[dur], 3); put(0, 2)
    align()
    put(0, 8)                                     # command end
    return bytes(int(''.join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


def midi(notes, program=80):
    """Format 0 Standard MIDI File, 96 ticks a quarter, 120 bpm; notes are (key, ticks)."""
    def vlq(n):
        out = [n & 0x7f]
        while n > 0x7f:
            n >>= 7
            out.insert(0, 0x80 | (n & 0x7f))
        return bytes(out)
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0' + bytes([0xc0, program])
    for key, ticks in notes:
        track += b'\0' + bytes([0x90, key, 100]) + vlq(ticks) + bytes([0x80, key, 0])
    track += b'\0\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def sound_bank(banks, sounds):
    """SB (bank table, per-sound offset/length into S0) and S0 (the sounds back to back)."""
    table = b''
    body = b''
    offset = 2 * len(banks)
    for b in banks:
        table += struct.pack('<h', offset)
        offset += 1 + len(b)
    for b in banks:
        body += bytes([len(b)] + list(b))
    bank_data = table + body
    assert offset <= 127 and len(bank_data) == offset
    s0, spans = b'', []
    for s in sounds:
        spans.append((len(s0), len(s)))
        s0 += s
    assert len(s0) <= 32767
    sb = (bytes([len(banks)]) + struct.pack('<h', len(bank_data)) + bank_data
          + bytes([len(sounds)]) + bytes(range(len(sounds)))
          + b''.join(struct.pack('<hh', o, n) for o, n in spans) + b'\0')
    return sb, s0


NOKIA_SOUNDS = [
    nokia_tone([('C', 8), ('E', 8), ('G', 8), ('C', 4), ('G', 8), ('A', 8), ('B', 8), ('C', 2)]),
    nokia_tone([('E', 16), ('A', 16)]),                                   # 1 pickup
    nokia_tone([('C', 8), ('E', 8), ('G', 8), ('C', 4)]),                 # 2 level complete
]
MIDP2_SOUNDS = [
    midi([(72, 48), (76, 48), (79, 48), (84, 96), (79, 48), (81, 48), (83, 48), (84, 192)]),
    midi([(88, 24), (93, 48)]),                                           # 1 coin
    midi([(84, 24), (88, 24), (91, 48)]),                                 # 2 score item
    midi([(72, 48), (76, 48), (79, 48), (84, 144)]),                      # 3 level complete
    midi([(67, 96), (63, 96), (60, 192)], program=33),                    # 4 life lost
    midi([(96, 24)]),                                                     # 5 spare blip
    midi([(72, 24), (76, 24), (79, 24), (84, 24), (88, 96)]),             # 6 power-up
]


def main():
    write('sytaren/D0', d0(NOKIA, 4580))
    write('game/D0', d0(MIDP2, 5874))
    for s in range(13):
        sets = [t for t in (NOKIA, MIDP2) if s < len(t)]
        recs = [r for t in sets for r in frame_records(t[s])]
        write('Z/BS%d.png' % s, png(max(r[0] + r[2] for r in recs),
                                    max(r[1] + r[3] for r in recs), COLOURS[s]))
    write('co.dat', b''.join(struct.pack('>H', c) for c in codes()))
    recs = level_records()
    for g in range(4):
        write('lv%d.bin' % g, b''.join(recs[25 * g:25 * g + 25]))
    sb, s0 = sound_bank([[1, 2], [0]], NOKIA_SOUNDS)
    write('sytaren/SB', sb)
    write('sytaren/S0', s0)
    # the screen selects bank 1 once loading ends and keeps it for the whole game
    sb, s0 = sound_bank([[1, 2, 3, 4, 5, 6], [0, 1, 2, 3, 4, 5, 6]], MIDP2_SOUNDS)
    write('game/SB', sb)
    write('game/S0', s0)


if __name__ == '__main__':
    main()
