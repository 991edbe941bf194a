#!/usr/bin/env python3
"""Makes com.fennoria.R's type classes open and writes, for each package named on stdin, an R whose
type classes extend them:  alias-r.py <generated sources dir>"""
import os, re, sys

gen = sys.argv[1]
main = os.path.join(gen, "com", "fennoria", "R.java")
text = open(main, encoding="utf-8").read()
text = text.replace("public static final class ", "public static class ")
open(main, "w", encoding="utf-8").write(text)
types = re.findall(r"public static class (\w+) \{", text)
for package in sys.stdin.read().split():
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    body = "".join(f"    public static final class {t} extends com.fennoria.R.{t} {{ }}\n" for t in types)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")
