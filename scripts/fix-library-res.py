#!/usr/bin/env python3
"""Copies the AARs' res/ folders into a form that Debian's aapt (v1, framework API 29) links.

Newer libraries are compiled for aapt2: their values use <id> and <macro> tags, and some name
framework resources of later APIs. This rewrites <id> as <item type="id">, expands macros, drops
references to framework resources that API 29 lacks, folders of later APIs and repeated attrs in
one styleable, and writes @+id where a layout names an id before it is declared. The framework
attrs dropped from styleables are listed in <out dir>/dropped-styleable-attrs.txt.
    fix-library-res.py <aars dir> <out dir>      (prints the fixed res dirs, one a line)
"""
import os, re, shutil, subprocess, sys

aars, out = sys.argv[1], sys.argv[2]
dump = subprocess.run(["aapt", "dump", "resources", "/usr/share/android-framework-res/framework-res.apk"],
                      capture_output=True, text=True).stdout
framework = set(re.findall(r"spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+):", dump))

res_dirs = sorted(os.path.join(aars, d, "res") for d in os.listdir(aars)
                  if os.path.isdir(os.path.join(aars, d, "res")) and os.listdir(os.path.join(aars, d, "res")))
macros = {}
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
for d in res_dirs:
    for root, _, files in os.walk(d):
        for f in files:
            if root.split(os.sep)[-1].startswith("values") and f.endswith(".xml"):
                for name, value in MACRO.findall(open(os.path.join(root, f), encoding="utf-8").read()):
                    macros[name] = value.strip()


def known(kind, name):
    return f"{kind}/{name}" in framework


def fix(text, is_values):
    text = MACRO.sub("", text)
    for _ in range(5):
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    # framework attributes that API 29 lacks: styleable entries (noted, so that restore-styleable-attrs.py
    # puts them back into R), style items, view attributes
    def note_dropped(block):
        name = re.search(r'<declare-styleable\s+name="([^"]+)"', block.group(0)).group(1)
        for attr in re.findall(r'<attr\s[^>]*name="android:([A-Za-z0-9_]+)"', block.group(0)):
            if not known("attr", attr):
                dropped.add(f"{name} {attr}")
        return block.group(0)
    re.sub(r"<declare-styleable.*?</declare-styleable>", note_dropped, text, flags=re.S)
    text = re.sub(r'\s*<attr\s[^>]*name="android:([A-Za-z0-9_]+)"[^>]*/>',
                  lambda m: f'\n<attr name="android:{m.group(1)}"/>' if known("attr", m.group(1)) else "", text)
    text = re.sub(r'\s*<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if known("attr", m.group(1)) else "", text)
    text = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                  lambda m: m.group(0) if known("attr", m.group(1)) or m.group(1) == "id" else "", text)
    # references to framework values of later APIs
    text = re.sub(r'<item\s+name="[^"]+"[^>]*>\s*[@?]android:(attr|color|dimen|style|drawable)/([A-Za-z0-9_.]+)\s*</item>',
                  lambda m: m.group(0) if known(m.group(1), m.group(2)) else "", text)
    if not is_values:  # aapt v1 wants @+id where the id is not declared before
        text = re.sub(r'"@id/', '"@+id/', text)
    if is_values:  # one attr named twice in one styleable
        def dedupe(m):
            seen, lines = set(), []
            for line in m.group(0).split("\n"):
                a = re.search(r'<attr\s+name="([^"]+)"', line)
                if a and a.group(1) in seen:
                    continue
                if a:
                    seen.add(a.group(1))
                lines.append(line)
            return "\n".join(lines)
        text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)
    return text


dropped = set()
shutil.rmtree(out, ignore_errors=True)
for d in res_dirs:
    name = os.path.basename(os.path.dirname(d))
    target = os.path.join(out, name)
    for root, _, files in os.walk(d):
        rel = os.path.relpath(root, d)
        api = re.search(r"-v(\d+)$", rel.split(os.sep)[0])
        if api and int(api.group(1)) > 29:  # qualifiers of APIs after the framework's
            continue
        os.makedirs(os.path.join(target, rel), exist_ok=True)
        for f in files:
            src, dst = os.path.join(root, f), os.path.join(target, rel, f)
            if f.endswith(".xml"):
                text = open(src, encoding="utf-8").read()
                open(dst, "w", encoding="utf-8").write(fix(text, rel.split(os.sep)[0].startswith("values")))
            else:
                shutil.copyfile(src, dst)
    print(target)
with open(os.path.join(out, "dropped-styleable-attrs.txt"), "w") as f:
    f.write("".join(line + "\n" for line in sorted(dropped)))
