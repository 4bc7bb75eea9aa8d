#!/usr/bin/env python3
"""Writes the game's resources to src/main/resources: the archives /1 to /13 and the pictures.
Formats: ../shared/SPEC.md sections 3 and 4. Art is placeholder: plain coloured rectangles,
silent sounds and plain pictures; the font is a real pixel font (font.py).
Run: python3 tools/gen.py"""
import lzma, math, os, struct, sys, zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from font import GLYPHS
import texts
import levels

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def archive(entries):
    """A 4-byte big-endian length and an LZMA 'alone' stream of the entry directory and entries."""
    head = struct.pack("<HHH", len(entries), 1, 0)
    pos = len(head) + 4 * (len(entries) + 1)
    offsets, body = [], b""
    for e in entries:
        offsets.append(pos)
        body += b"\0" + e
        pos += 1 + len(e)
    offsets.append(pos)
    data = head + b"".join(struct.pack("<I", o) for o in offsets) + body
    packed = lzma.compress(data, format=lzma.FORMAT_ALONE)
    packed = packed[:5] + struct.pack("<Q", len(data)) + packed[13:]
    return struct.pack(">I", len(packed)) + packed


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, rows, colour_type, palette=None, alpha=None):
    raw = b"".join(b"\0" + r for r in rows)
    out = b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0))
    if palette is not None:
        out += png_chunk(b"PLTE", palette) + png_chunk(b"tRNS", alpha)
    return out + png_chunk(b"IDAT", zlib.compress(raw, 9)) + png_chunk(b"IEND", b"")


def plain_png(width, height, rgb):
    return png(width, height, [bytes(rgb) * width] * height, 2)


def rgb15(rgb, opaque=True):
    r, g, b = rgb
    return (0x8000 if opaque else 0) | (r >> 3) << 10 | (g >> 3) << 5 | b >> 3


class Bank:
    """A SpriteBank entry: modules, frames (parts and collision rects) and animations."""

    def __init__(self):
        self.mods, self.pix, self.parts, self.rects, self.frames = [], [], [], [], []
        self.entries, self.anims = [], []
        self.palettes = None
        self.picture = None

    def fill(self, colour, w, h):
        self.mods.append(b"\xfe" + struct.pack("<I", 0xFF000000 | colour) + bytes([w, h]))
        self.pix.append(b"")
        return len(self.mods) - 1

    def pixels(self, w, h, bits):
        self.mods.append(b"\0" + bytes([w, h]))
        self.pix.append(bits)
        return len(self.mods) - 1

    def frame(self, parts, rects=()):
        """parts: (module, x, y); rects: (x, y, w, h)."""
        self.frames.append((len(parts), len(self.parts), len(rects)))
        self.parts += parts
        self.rects += rects
        return len(self.frames) - 1

    def anim(self, entries):
        """entries: (frame, hold) or (frame, hold, dx, dy)."""
        self.anims.append((len(entries), len(self.entries)))
        for e in entries:
            self.entries.append(tuple(e) + (0,) * (5 - len(e)))
        return len(self.anims) - 1

    def build(self):
        flags = (1 if self.mods else 0) | (256 if self.frames else 0) | (65536 if self.anims else 0)
        flags |= (16777216 if self.palettes else 0) | (536870912 if self.picture else 0)
        out = struct.pack("<HI", 0xDF03, flags)
        s8 = lambda v: v & 0xFF
        if self.mods:
            out += struct.pack("<H", len(self.mods)) + b"".join(self.mods)
        if self.frames:
            out += struct.pack("<H", len(self.parts)) + b"".join(bytes([m, s8(x), s8(y), 0]) for m, x, y in self.parts)
            out += struct.pack("<H", len(self.rects)) + b"".join(bytes([s8(x), s8(y), w, h]) for x, y, w, h in self.rects)
            out += struct.pack("<H", len(self.frames)) + b"".join(struct.pack("<BBHB", n, 0, f, r) for n, f, r in self.frames)
        if self.anims:
            out += struct.pack("<H", len(self.entries)) + b"".join(
                bytes([f, h, s8(dx), s8(dy), fl]) for f, h, dx, dy, fl in self.entries)
            out += struct.pack("<H", len(self.anims)) + b"".join(struct.pack("<BBH", n, 0, f) for n, f in self.anims)
        if self.palettes:
            out += struct.pack("<HBB", 21781, len(self.palettes), len(self.palettes[0]))
            out += b"".join(struct.pack("<H", c) for pal in self.palettes for c in pal)
            out += struct.pack("<H", 512) + b"".join(struct.pack("<H", len(p)) + p for p in self.pix)
        if self.picture:
            pic, sheets = self.picture
            out += struct.pack("<H", len(pic)) + pic + bytes([len(sheets), len(sheets[0][0]) // 3])
            for plte, trns in sheets:
                out += plte + struct.pack(">I", zlib.crc32(b"PLTE" + plte))
                out += trns + struct.pack(">I", zlib.crc32(b"tRNS" + trns))
        return out

    def box(self, colour, w, h, x=None, y=None, extra=()):
        """A frame of one filled rectangle anchored at its feet, centred, plus extra parts;
        its collision rect is the rectangle."""
        x = -(w // 2) if x is None else x
        y = -h if y is None else y
        parts = [(self.fill(colour, w, h), x, y)]
        for c, ew, eh, ex, ey in extra:
            parts.append((self.fill(c, ew, eh), ex, ey))
        return self.frame(parts, [(x, y, w, h)])


def picture_bank(width, height, colours, rows):
    """PNG form: a palette picture whose palette the bank patches in per sheet."""
    b = Bank()
    plte = b"".join(bytes(c) for c in colours)
    trns = b"\xff" * len(colours)
    b.picture = (png(width, height, rows, 3, plte, trns), [(plte, trns)])
    return b


def font_bank():
    b = Bank()
    b.palettes = [[rgb15((0, 0, 0), False), rgb15(c)] for c in ((255, 255, 255), (255, 255, 255), (255, 220, 64))]
    glyphs = [None] + [GLYPHS[chr(c)] for c in range(33, 127)]
    for n, g in enumerate(glyphs):
        w = 4 if g is None else 6
        rows = [] if g is None else g.split()
        bits = "".join((rows[r] + "." if r < len(rows) else "." * w) if g else "." * w for r in range(9))
        bits = bits.replace(".", "0").replace("#", "1")
        bits += "0" * (-len(bits) % 8)
        data = bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
        b.frame([(b.pixels(w, 9, data), 0, 0)])
    return b


def interface_bank():
    """Bank 2: frame 8 the new-offer marker, 15 the soft-key mark; animations 0 to 24."""
    b = Bank()
    marks = {8: (0xFFD040, 10, 10, 0, 0), 15: (0xC0C0C0, 16, 6, 0, -6)}
    for f in range(16):
        c, w, h, x, y = marks.get(f, (0x808080, 4, 4, 0, 0))
        b.frame([(b.fill(c, w, h), x, y)], [(x, y, w, h)])
    shapes = {
        2: [(0x806040, 40, 40, 4, 20)], 8: [(0x3060C0, 40, 40, 4, 20)], 9: [(0x40A060, 40, 40, 4, 20)],
        7: [(0x3060C0, 36, 36, 5, 5)], 12: [(0x40A060, 36, 36, 5, 5)],
        13: [(0x404040, 10, 10, 0, 0)], 14: [(0x30D0F0, 10, 10, 0, 0)],
        17: [(0x3270C2, 240, 2, 0, 30), (0x3270C2, 240, 2, 0, 2)],
        23: [(0xFFFFFF, 10, 4, -5, -4)], 24: [(0xFFFFFF, 6, 6, -3, -3)],
    }
    for a in range(25):
        if a == 23:
            b.anim([(b.frame([(b.fill(0xFFFFFF, 10 - 2 * k, 2), -5 + k, -4 + 2 * k)], [(-5, -4, 10, 4)]), 1) for k in range(3)])
            continue
        parts = [(b.fill(c, w, h), x, y) for c, w, h, x, y in shapes.get(a, [(0x808080, 8, 8, 0, 0)])]
        c, w, h, x, y = shapes.get(a, [(0, 8, 8, 0, 0)])[0]
        b.anim([(b.frame(parts, [(x, y, w, h)]), 1)])
    return b


def spark_bank():
    """Bank 6, the upgrade spark: 0-2 appear, 3-5 fade, 6-8 charge; each a few entries."""
    b = Bank()
    for a in range(9):
        sizes = [4, 8, 12, 16] if a < 3 else [16, 12, 8, 4] if a < 6 else [10, 16, 10, 16]
        colour = (0xFFE040, 0xFFB020, 0xFF8040)[a % 3]
        b.anim([(b.box(colour, s, s, -(s // 2), -(s // 2)), 2) for s in sizes])
    return b


def effects_bank():
    """Bank 12: 0 slash, 1 hit spark, 2 projectile, 3 speech mark, 4 dust."""
    b = Bank()
    b.anim([(b.box(0xFFFFFF, 22, 6, 8, -30), 1), (b.box(0xE0E0FF, 26, 4, 10, -26), 1)])
    b.anim([(b.box(0xFFF060, s, s, -(s // 2), -(s // 2)), 1) for s in (6, 10, 6)])
    b.anim([(b.box(0xF0F0A0, 8, 4, -4, -2), 1)])
    b.anim([(b.box(0xFFFFFF, 6, 14, -3, -14), 2), (b.box(0xFFFF80, 6, 14, -3, -16), 2)])
    b.anim([(b.box(0xB0A080, s, s // 2, -(s // 2), -(s // 2)), 1) for s in (8, 12, 16)])
    return b


TILE_COLOURS = [
    # front sheet: 0 wall, 1 wall top, 2 ladder, 3 spikes, 4 gate, 5 platform edge
    [0x6A5A48, 0x8A7A58, 0xA07830, 0xC0C0C8, 0x505870, 0x907050],
    # back sheet: 0 sky, 1 far wall, 2 window
    [0x203050, 0x2A2A38, 0x404868],
]


def tile_sheet(n):
    b = Bank()
    palette = TILE_COLOURS[0 if n % 2 == 0 else 1]
    shade = (n // 2) * 0x0C0804
    for c in palette:
        b.fill(c + shade, 24, 24)
    return b


def sine_table():
    return b"".join(struct.pack("<i", int(round(math.sin(2 * math.pi * i / 256) * 1024))) for i in range(256))


def silent_midi():
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def silent_wav():
    samples = b"\x80" * 800
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)


def text_table(strings):
    data = [s.encode("ascii") for s in strings]
    return struct.pack("<I", len(data)) + b"".join(struct.pack("<H", len(d)) for d in data) + b"".join(data)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("logo.png", plain_png(120, 60, (200, 60, 40)))
    write("u.png", plain_png(48, 48, (40, 80, 160)))
    background = picture_bank(240, 320, [(16, 24, 48), (32, 48, 88)],
                              [bytes([0 if y < 200 else 1]) * 240 for y in range(320)])
    title = picture_bank(200, 60, [(160, 120, 40), (230, 200, 90)],
                         [bytes([1 if 4 <= y < 56 and 4 <= x < 196 else 0 for x in range(200)]) for y in range(60)])
    write("1", archive([font_bank().build(), background.build(), title.build()]))
    banks = levels.object_banks(Bank)
    banks.update({2: interface_bank(), 6: spark_bank(), 12: effects_bank()})
    write("2", archive([banks[i].build() if i in banks else b"" for i in range(42)]))
    for n, level in enumerate(levels.LEVELS):
        write(str(3 + n), archive(level.entries()))
    write("10", archive([text_table(t) for t in texts.tables()]))
    write("11", archive([tile_sheet(n).build() for n in range(6)]))
    write("12", archive([sine_table()]))
    write("13", archive([silent_midi() if i < 9 else silent_wav() for i in range(27)]))


if __name__ == "__main__":
    main()
