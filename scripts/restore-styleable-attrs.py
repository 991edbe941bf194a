#!/usr/bin/env python3
"""Puts the framework attrs that fix-library-res.py dropped from styleables (attrs of APIs after the
framework aapt links against, such as android:lStar) back into the generated R: each goes into its
styleable's id array at its place in id order, with the index field the library code reads.
    restore-styleable-attrs.py <R.java> <dropped-styleable-attrs.txt> <android-all jar>
"""
import re, subprocess, sys

r_java, dropped_file, android_all = sys.argv[1:4]
dropped = [line.split() for line in open(dropped_file) if line.strip()]
if not dropped:
    sys.exit(0)
javap = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$attr"],
                       capture_output=True, text=True, check=True).stdout
framework_ids = {m.group(1): int(m.group(2)) for m in re.finditer(r"int (\w+) = (-?\d+);", javap)}
text = open(r_java, encoding="utf-8").read()
for styleable in sorted({s for s, _ in dropped}):
    array = re.search(r"(public static final int\[\] %s = \{)([^}]*)(\};)" % styleable, text)
    ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", array.group(2))]
    index_field = re.compile(r"public static int %s_(\w+) = (\d+);" % styleable)
    names = {int(m.group(2)): m.group(1) for m in index_field.finditer(text)}
    entries = [(ids[i], names[i]) for i in range(len(ids))]
    entries += [(framework_ids[a], "android_" + a) for s, a in dropped if s == styleable and a in framework_ids]
    entries.sort()
    values = ", ".join("0x%08x" % i for i, _ in entries)
    text = text[:array.start()] + array.group(1) + "\n            " + values + "\n        " + array.group(3) + text[array.end():]
    text = index_field.sub("", text)
    fields = "".join("        public static int %s_%s = %d;\n" % (styleable, n, k) for k, (_, n) in enumerate(entries))
    end = text.index(array.group(1)) + len(array.group(1))
    end = text.index("};", end) + 2
    text = text[:end] + "\n" + fields + text[end:]
open(r_java, "w", encoding="utf-8").write(text)
