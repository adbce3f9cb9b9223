#!/usr/bin/env python3
"""Makes 001_part/src/main/resources/rmp/r1.rmp from levels.txt beside this file.

The archive: a 4-byte header (byte 1: entry count), one big-endian absolute offset per entry, then
each entry: a 32-byte header (byte 1 colour flags, 2..11 name, 12 width, 13 height) and its tiles,
last cell first. The header with the offsets is one scrambled block, each entry another; every
block starts from key position 0, as LevelLoader.decodeByte reads it.
"""
import os, struct

KEY = [2, 0, 0, 0, 0, 0, 0x3C, 1]
TILES = {'*': 1, '#': 2, '.': 3, 'O': 4, '(': 5, '_': 6, 'S': 0x16, 'K': 0x18, 'E': 0x1B, 'R': 0x1E}
HERE = os.path.dirname(os.path.abspath(__file__))


def scramble(plain):
    out, acc = bytearray(), 0
    for i, p in enumerate(plain):
        s = ((p + acc + KEY[(i >> 3) & 7]) & 0xFF) ^ KEY[i & 7]
        acc += KEY[s & 7]
        out.append(s)
    return bytes(out)


def levels():
    """Yields [name, flags, rows]; lines before the first level are comments."""
    level = None
    for line in open(os.path.join(HERE, 'levels.txt')):
        line = line.rstrip('\n')
        if line.startswith('= '):
            name, flags = line[2:].rsplit(' ', 1)
            level = [name, int(flags), []]
            yield level
        elif level and line and not line.startswith('solution'):
            level[2].append(line)


def entry(name, flags, rows):
    width, height = len(rows[0]), len(rows)
    assert all(len(r) == width for r in rows) and width < 128 and height < 128 and len(name) <= 10
    assert sum(r.count('R') for r in rows) == 1, name
    head = bytearray(32)
    head[1] = flags
    head[2:2 + len(name)] = name.encode('ascii')
    head[12], head[13] = width, height
    cells = [TILES[c] for r in rows for c in r]
    return scramble(bytes(head) + bytes(reversed(cells)))


def main():
    entries = [entry(*l) for l in list(levels())]
    table = bytearray([0, len(entries), 0, 0])
    offset = 4 + 4 * len(entries)
    for e in entries:
        table += struct.pack('>i', offset)
        offset += len(e)
    out = os.path.join(HERE, '..', 'src', 'main', 'resources', 'rmp', 'r1.rmp')
    with open(out, 'wb') as f:
        f.write(scramble(bytes(table)) + b''.join(entries))


main()
