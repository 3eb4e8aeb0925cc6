"""Plain images that the stand-in serves: one solid colour each (PNG), made in memory; a template's
page image leaves transparent windows where its photos show through."""
import struct
import zlib


def png(width, height, rgb, windows=()):
    """windows: (left, top, right, bottom) boxes left transparent; with none, an opaque RGB image."""
    solid = bytes(rgb) + (b'\xff' if windows else b'')
    clear = b'\x00' * len(solid)
    keys = [tuple((left, right) for (left, top, right, bottom) in windows if top <= y < bottom) for y in range(height)]
    rows = {inside: b'\x00' + b''.join(clear if any(left <= x < right for left, right in inside) else solid
                                      for x in range(width)) for inside in set(keys)}
    raw = b''.join(rows[inside] for inside in keys)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6 if windows else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 6)) + chunk(b'IEND', b''))


def obfuscated(data):
    """The app's page image format: two zero bytes, then a plain PNG or JPEG."""
    return b'\x00\x00' + data


def colour(seed):
    """A light colour picked from a number, so that neighbouring pages look different."""
    palette = [(0xF8, 0xBB, 0xD0), (0xC5, 0xCA, 0xE9), (0xB2, 0xDF, 0xDB), (0xFF, 0xF9, 0xC4),
               (0xFF, 0xCC, 0xBC), (0xD1, 0xC4, 0xE9), (0xC8, 0xE6, 0xC9), (0xB3, 0xE5, 0xFC)]
    return palette[int(seed) % len(palette)]
