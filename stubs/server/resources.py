"""Reads the app's own res/values files, so that the stand-in uses the very paths and field names
the app sends and reads, without writing them a second time."""
import glob
import os
import re
import xml.etree.ElementTree as ET

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..', '..'))


def _unescape(text):
    text = text or ''
    if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
        text = text[1:-1]
    out, i = [], 0
    while i < len(text):
        c = text[i]
        if c == '\\' and i + 1 < len(text):
            n = text[i + 1]
            out.append({'n': '\n', 't': '\t'}.get(n, n))
            i += 2
            continue
        if c != '"':
            out.append(c)
        i += 1
    return ''.join(out)


def load():
    values = {}
    for path in sorted(glob.glob(os.path.join(ROOT, 'src', 'main', 'res', 'values', '*.xml'))):
        for el in ET.parse(path).getroot():
            name = el.get('name')
            if el.tag == 'string':
                values[name] = _unescape(''.join(el.itertext()))
            elif el.tag == 'integer':
                values[name] = int(el.text)
    return values


R = load()


def fmt(name, *args):
    """A format string resource filled as Java's String.format would for %s and %1$s."""
    value = R[name]
    seq = iter(args)
    return re.sub(r'%(\d+\$)?s', lambda m: str(args[int(m.group(1)[:-1]) - 1]) if m.group(1) else str(next(seq)), value)
