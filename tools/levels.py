"""Level archives /3 to /9 and the object banks of archive /2 (formats: ../shared/SPEC.md).

A level is a map of 24-pixel cells and a script of object records. Object records are
type, x, y, id, variant, p1, p2, p3, p4; a character's x, y is its feet, centred, and an
invisible rect's is its top-left corner with p1, p2 its size."""
import struct

# Object types and the banks that draw them (GameObject.typeToBank).
PLAYER, COMPANION, HAZARD, GEM, STAR, POTION, CHECKPOINT, EXIT = 0, 2, 9, 10, 11, 12, 14, 15
SOLDIER, PLATFORM, CREATURE, LEVER, CRATE, GATE, MESSAGE, TRIGGER, ZONE = 18, 22, 26, 29, 30, 34, 35, 36, 37
BOSS, SWITCH, FINAL_BOSS, INTRO = 38, 49, 50, 100
HINT = 14  # first hint in text table 3, after the level banners

# Collision values and front tiles of the map characters.
CELLS = {".": (0, 255), "#": (1, 0), "H": (2, 2), "^": (3, 3)}


class Level:
    def __init__(self, number, width, height):
        self.number = number
        self.w, self.h = width, height
        self.cells = [["."] * width for _ in range(height)]
        self.records = []
        self.anims = []

    def fill(self, col, row, w, h, ch):
        for r in range(row, row + h):
            for c in range(col, col + w):
                self.cells[r][c] = ch

    def obj(self, kind, col, row, oid=0, variant=0, p1=0, p2=0, p3=0, p4=0):
        """An object standing in cell (col, row), on the cell below it."""
        self.records.append([kind, col * 24 + 12, (row + 1) * 24, oid, variant, p1, p2, p3, p4])

    def rect(self, kind, col, row, w, h, variant=0, p3=0, p4=0):
        """An invisible rect of w x h cells from cell (col, row)."""
        self.records.append([kind, col * 24, row * 24, 0, variant, w * 24, h * 24, p3, p4])

    def entries(self):
        collision = bytes(CELLS[self.cells[r][c]][0] for r in range(self.h) for c in range(self.w))
        front = []
        for r in range(self.h):
            for c in range(self.w):
                tile = CELLS[self.cells[r][c]][1]
                if tile == 0 and (r == 0 or self.cells[r - 1][c] != "#"):
                    tile = 1
                front.append(tile)
        back = bytes(2 if c % 6 == 3 and r % 4 == 2 else 1 if r > 2 else 0 for r in range(self.h) for c in range(self.w))
        size = struct.pack("<HH", self.w, self.h)
        flips = bytes((self.w * self.h + 3) // 4)
        script = b"".join(bytes([len(r)]) + struct.pack("<%dh" % len(r), *r) for r in self.records)
        return [script, collision, size, b"", bytes(front), size, flips, back, size, flips, anim_script(self.anims)]

    def intro(self, far_x, far_y):
        """Record 100's animation: the camera pans to the far point and back, then the banner."""
        start = next(r for r in self.records if r[0] == PLAYER)
        sx, sy = start[1], start[2] - 40
        self.records.insert(0, [INTRO, 1])
        self.anims.append((1, [(1, 0, [(0, [cam(sx, sy)]), (14, [cam(far_x, far_y)]), (28, [cam(sx, sy)]),
                                       (29, [message(1, 2 * self.number, 2 * self.number + 1)])])]))


# Animation script (GameCanvas.loadAnimTable): tracks of kind 1 camera, 2 object by id, 3 effect.
def cam(x, y):
    return bytes([12]) + struct.pack("<hh", x, y)


def move(x, y):
    return bytes([21]) + struct.pack("<hh", x, y)


def state(s):
    return bytes([22]) + struct.pack("<H", s)


def message(mode, first, last):
    return bytes([105]) + struct.pack("<hhh", mode, first, last)


def command(cid, arg=0):
    return bytes([38]) + struct.pack("<hh", cid, arg)


def anim_script(anims):
    out = bytes([len(anims)])
    for aid, tracks in anims:
        out += struct.pack("<HB", aid, len(tracks)) + b"\0\0"
        for kind, oid, keys in tracks:
            out += bytes([kind, 0]) + (struct.pack("<H", oid) if kind in (2, 3) else b"") + struct.pack("<H", len(keys))
            for tick, ops in keys:
                out += struct.pack("<HB", tick, len(ops)) + b"".join(ops)
    return out


def level0():
    """The outer wall: ladders, gems, two soldiers, a potion, a checkpoint, hints, the exit."""
    L = Level(0, 40, 12)
    L.fill(0, 10, 40, 2, "#")
    L.fill(17, 4, 18, 1, "#")
    L.fill(23, 4, 1, 6, "H")
    L.fill(13, 7, 2, 1, "#")
    L.obj(PLAYER, 2, 9)
    L.rect(MESSAGE, 4, 6, 2, 4, 0, HINT + 1)
    for col in (7, 9, 11):
        L.obj(GEM, col, 9)
    L.obj(GEM, 13, 6)
    L.obj(SOLDIER, 17, 9, 10)
    L.rect(MESSAGE, 20, 6, 2, 4, 0, HINT)
    L.obj(POTION, 18, 3)
    L.rect(MESSAGE, 25, 0, 1, 4, 0, HINT + 3)
    L.obj(CHECKPOINT, 26, 3)
    L.obj(GEM, 29, 3)
    L.obj(SOLDIER, 31, 3, 11)
    L.obj(EXIT, 34, 3)
    L.intro(34 * 24, 80)
    return L


def level1():
    """The moat road: spikes, a creature, a star, a big hint box and a moving platform."""
    L = Level(1, 40, 12)
    L.fill(0, 10, 24, 2, "#")
    L.fill(31, 10, 9, 2, "#")
    L.fill(10, 10, 3, 1, "^")
    L.fill(17, 8, 3, 2, "#")
    L.obj(PLAYER, 2, 9)
    L.rect(MESSAGE, 6, 6, 2, 4, 0, HINT + 4)
    L.obj(GEM, 11, 7)
    L.rect(MESSAGE, 15, 4, 2, 6, 4, HINT + 5)
    L.obj(STAR, 18, 7)
    L.obj(CREATURE, 21, 9, 10)
    L.records.append([PLATFORM, 24 * 24 + 36, 240, 12, 0, 96, 3, 0, 0])
    L.obj(GEM, 27, 7)
    L.obj(GEM, 33, 9)
    L.obj(EXIT, 37, 9)
    L.intro(37 * 24, 200)
    return L


def level2():
    """The gardens: the escorted companion, the swap, a switch that only a throw reaches and
    its gate, and a scene that holds the world."""
    L = Level(2, 40, 12)
    L.fill(0, 10, 40, 2, "#")
    L.fill(26, 5, 3, 1, "#")
    L.obj(PLAYER, 2, 9)
    L.obj(COMPANION, 4, 9, 20, 1)
    L.rect(TRIGGER, 8, 6, 1, 4, 1, 2)
    L.obj(GEM, 12, 9)
    L.rect(MESSAGE, 17, 6, 2, 4, 0, HINT + 6)
    L.obj(SWITCH, 26, 4, 30)
    L.obj(GATE, 30, 9, 31, 0, 30, 3)
    L.obj(GEM, 34, 9)
    L.obj(EXIT, 37, 9)
    L.intro(26 * 24, 120)
    x = 10 * 24
    L.anims.append((2, [
        (1, 0, [(0, [cam(x, 180)]), (6, [message(2, 0, 4)])]),
        (2, 20, [(0, [state(7)]), (4, [move(x + 24, 240)])]),
        (3, 43, [(0, [move(x + 24, 190), state(3)]), (10, [move(x + 24, 180)])]),
    ]))
    return L


def level3():
    """The armoury: a lever and its timed gate, a crate to climb a wall, the keeper in an arena,
    and the exit locked until the keeper falls."""
    L = Level(3, 44, 12)
    L.fill(0, 10, 44, 2, "#")
    L.fill(16, 7, 2, 3, "#")
    L.obj(PLAYER, 2, 9)
    L.rect(MESSAGE, 5, 6, 2, 4, 0, HINT + 7)
    L.obj(LEVER, 8, 9, 40)
    L.obj(GATE, 12, 9, 41, 0, 40, 3)
    L.rect(MESSAGE, 13, 6, 1, 4, 0, HINT + 8)
    L.obj(CRATE, 14, 9, 42)
    L.obj(GEM, 17, 6)
    L.rect(ZONE, 20, 0, 15, 12, 1)
    L.obj(BOSS, 30, 9, 43, 0)
    L.rect(MESSAGE, 37, 6, 1, 4, 0, HINT + 9)
    L.obj(GEM, 39, 9)
    L.obj(EXIT, 41, 9, 44, 1)
    L.intro(30 * 24, 200)
    return L


def level4():
    """The tower: a climb of ladders ahead of rising fire, camera zones of modes 0 and 2, and
    an exit that shows a closing box."""
    L = Level(4, 10, 40)
    L.fill(0, 38, 10, 2, "#")
    for n, row in enumerate(range(34, 5, -4)):
        col = 8 if n % 2 == 0 else 1
        L.fill(0, row, 10, 1, "#")
        L.fill(col, row, 1, 4, "H")
    L.obj(PLAYER, 4, 37)
    L.rect(ZONE, 0, 31, 10, 7, 0, 120, 200)
    L.rect(MESSAGE, 6, 30, 4, 4, 0, HINT + 10)
    L.records.append([HAZARD, 120, 40 * 24 + 36, 0, 0, 35 * 24, 10 * 24, 0, 0])
    for row in (29, 21, 13):
        L.obj(GEM, 4, row)
    L.rect(ZONE, 0, 0, 10, 6, 2, 1, 150)
    L.obj(EXIT, 5, 5, 0, 2, 0, 0, HINT + 11)
    L.intro(120, 100)
    return L


def level5():
    """The barracks: soldiers and creatures, the companion, a checkpoint, and the captain whose
    defeat is followed by a dialogue and the results."""
    L = Level(5, 44, 12)
    L.fill(0, 10, 44, 2, "#")
    L.fill(12, 7, 3, 1, "#")
    L.obj(PLAYER, 2, 9)
    L.obj(COMPANION, 4, 9, 20, 0)
    L.obj(SOLDIER, 10, 9, 10)
    L.obj(GEM, 13, 6)
    L.obj(CREATURE, 16, 9, 11)
    L.obj(SOLDIER, 20, 9, 12)
    L.obj(CREATURE, 24, 9, 13)
    L.obj(CHECKPOINT, 27, 9)
    L.obj(POTION, 29, 9)
    L.obj(BOSS, 38, 9, 14, 1, 0, 0, 3, 4)
    L.intro(38 * 24, 200)
    return L


def level6():
    """The throne room: the usurper in an arena; the closing scene leads to the results."""
    L = Level(6, 30, 12)
    L.fill(0, 10, 30, 2, "#")
    L.obj(PLAYER, 2, 9)
    L.obj(POTION, 5, 9)
    L.rect(ZONE, 8, 0, 19, 12, 1)
    L.obj(FINAL_BOSS, 22, 9, 10, 1, 0, 0, 3)
    L.intro(22 * 24, 200)
    L.anims.append((3, [(1, 0, [(1, [message(2, 3, 5)]), (2, [command(3)])])]))
    return L


LEVELS = [level0(), level1(), level2(), level3(), level4(), level5(), level6()]


def character(Bank, colour, w, h, count, shapes, base=()):
    """A bank of count animations; shapes maps a state to its frames, each (extra parts, colour,
    w, h) with extra parts (colour, w, h, x, y) drawn over the body with base; the other states
    show the body standing."""
    b = Bank()

    def body(extra=(), c=colour, bw=w, bh=h):
        return b.box(c, bw, bh, extra=list(base) + list(extra))
    stand = b.anim([(body(), 4)])
    for s in range(1, count):
        if s in shapes:
            b.anim([(body(*f), hold) for f, hold in shapes[s]])
        else:
            b.anims.append(b.anims[stand])
    return b


def object_banks(Bank):
    banks = {}
    skin, steel = 0xE0B080, 0xD0D8E0
    legs = lambda w, dx: [(0x203060, 5, 8, -w // 2 + dx, -8), (0x203060, 5, 8, w // 2 - 5 - dx, -8)]
    sword = [(steel, 22, 4, 6, -30)]
    arms_up = [(skin, 4, 12, -10, -52), (skin, 4, 12, 6, -52)]

    # The hero: 4 stand, 5 run, 8 and 82-84 attack, 9 land, 10 jump, 11 fall, 66 guard, 68-70
    # crate, 75 hurt, 91 92 climb, 121 dying.
    blue = 0x3060C0
    hero = {
        5: [((legs(16, 0),), 1), ((legs(16, 3),), 1)],
        8: [(([(steel, 10, 4, 6, -34)],), 1), ((sword,), 1), ((sword,), 1)],
        9: [(((), blue, 18, 34), 1)],
        10: [(([(skin, 4, 10, 8, -44)],), 2)],
        11: [(([(skin, 4, 10, -12, -36)],), 2)],
        66: [(([(0x808890, 6, 26, 9, -34)],), 4)],
        68: [((arms_up,), 4)],
        69: [((arms_up + legs(16, 3),), 1), ((arms_up + legs(16, 0),), 1)],
        70: [(([(skin, 12, 4, 8, -40)],), 2), (((),), 1)],
        75: [(((), 0xC04040), 2), (((), blue), 2)],
        91: [(([(skin, 4, 10, -10, -52)],), 2), (([(skin, 4, 10, 6, -52)],), 2)],
        92: [(([(skin, 4, 10, 6, -52)],), 2), (([(skin, 4, 10, -10, -52)],), 2)],
        121: [(((), 0x902020, 16, hgt), 2) for hgt in (40, 34, 28, 22, 16, 10, 6, 4)],
    }
    for s in (82, 83, 84):
        hero[s] = [((sword,), 1), (([(steel, 26, 4, 4, -24)],), 1)]
    banks[0] = character(Bank, blue, 16, 40, 126, hero, [(skin, 10, 10, -5, -48)])

    # The companion: 6 7 following, 11 12 14 15 17 23 controlled, 32 aim, 36 throw, 39 aim dot.
    green = 0x40A060
    comp = {6: [((legs(16, 0),), 1), ((legs(16, 3),), 1)], 12: [((legs(16, 0),), 1), ((legs(16, 3),), 1)],
            17: [(((), 0xC04040), 2), (((), green), 2)],
            23: [(((), 0x902020, 16, hgt), 2) for hgt in (36, 28, 20, 12, 6)],
            32: [(([(skin, 12, 4, 6, -30)],), 4)], 36: [(([(skin, 14, 4, 6, -34)],), 2), (((),), 2)]}
    b = character(Bank, green, 16, 36, 40, comp, [(skin, 10, 10, -5, -44)])
    b.anims[39] = (2, len(b.entries))
    b.entries += [(b.frame([(b.fill(0xFFFFFF, 3, 3), -1, -1)], [(-1, -1, 3, 3)]), 1, 0, 0, 0),
                  (b.frame([(b.fill(0xC0FFC0, 3, 3), -1, -1)], [(-1, -1, 3, 3)]), 1, 0, 0, 0)]
    banks[7] = b

    def fighter(colour, w, h, arm):
        return character(Bank, colour, w, h, 7, {
            1: [(((), colour, w, h), 1), (((), colour, w, h - 2), 1)],
            2: [(((), colour, w, h), 2), (([(steel, 4, arm, w // 2 - 2, -h - arm + 4)],), 2), (([(steel, arm, 4, w // 2, -h + 8)],), 2)],
            3: [(((), 0xFFFFFF, w, h), 1), (((), colour, w, h), 2)],
            4: [(((), 0x602020, w, hh), 2) for hh in (h, h * 3 // 4, h // 2, h // 4, 4)],
            5: [(((), 0xC0C060, w, h), 3), (((), colour, w, h), 3)],
            6: [(((), colour, w, h + 8), 3), (((), colour, w + 8, h - 4), 3)],
        })

    banks[1] = fighter(0xA04030, 18, 40, 20)
    banks[3] = fighter(0x8040A0, 20, 20, 12)
    banks[16] = fighter(0x702020, 32, 56, 28)
    banks[18] = fighter(0x402050, 36, 60, 30)

    def thing(states):
        """Banks of still objects: states is a list of animations, each a list of frames
        (colour, w, h, x, y) with their collision rect the first part."""
        b = Bank()
        for frames in states:
            b.anim([(b.box(c, w, h, x, y), 3) for c, w, h, x, y in frames])
        return b

    banks[4] = thing([[(0x30D0F0, 10, 10, -5, -14), (0xA0F0FF, 10, 10, -5, -14)]])
    banks[5] = thing([[(0xFFE040, 14, 14, -7, -20), (0xFFF0A0, 12, 12, -6, -19)]])
    banks[8] = thing([[(0xE03060, 10, 14, -5, -14)]])
    banks[9] = thing([[(0x808080, 6, 48, -3, -48)], [(0x40C040, 6, 48, -3, -48)]])
    banks[10] = thing([[(0x201810, 24, 48, -12, -48)], [(0x806040, 24, 48, -12, -48)]])
    banks[11] = thing([[(0x907050, 72, 12, -36, 0)]])
    banks[13] = thing([[(0xB0B0B0, 6, 24, -3, -24)], [(0xB0B0B0, 6, 12, -3, -12)]])
    banks[14] = thing([[(0xA08040, 24, 24, -12, -24)]])
    banks[15] = thing([[(0x606878, 12, 72, -6, -72)], [(0x606878, 12, 6, -6, -72)]])
    banks[17] = thing([[(0xF0A020, 16, 16, -8, -16)], [(0x60F060, 16, 8, -8, -8)]])
    banks[19] = thing([[(0xF06010, 240, 60, -120, -60), (0xF08020, 240, 60, -120, -60)]])
    return banks
