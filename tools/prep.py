#!/usr/bin/env python3
"""Build prep: puts AAR classes on Maven's class path, links resources with aapt v1, writes library R classes,
the merged manifest and Robolectric's test_config.properties. Run from the repo root before `mvn test`."""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser("~/.m2/repository")
OUT = os.path.join(ROOT, "target", "prep")
APP = "com.talretec.libertycredit"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
EXT = """<component-set><components><component>
<role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
<implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
<configuration><type>aar</type><extension>jar</extension><packaging>aar</packaging>
<language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>"""


def art(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def extension():
    jar = art("local.build", "aar-as-jar", "1", "jar")
    if not os.path.exists(jar):
        os.makedirs(os.path.dirname(jar), exist_ok=True)
        with zipfile.ZipFile(jar, "w") as z:
            z.writestr("META-INF/plexus/components.xml", EXT)
        with open(jar[:-3] + "pom", "w") as f:
            f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId>"
                    "<artifactId>aar-as-jar</artifactId><version>1</version></project>")


def norm(v):
    return re.sub(r"[\[\]()]", "", v).split(",")[0]


def vkey(v):
    parts = re.split(r"[.-]", v)
    nums = [int(x) for x in parts if x.isdigit()]
    while nums and nums[-1] == 0:
        nums.pop()
    qual = [x for x in parts if not x.isdigit()]
    return (nums, 0 if qual else 1, qual)


def mvn(*args, pom=None, check=True):
    cmd = ["mvn", "-B", "-q", *(["-f", pom] if pom else []), *args]
    r = subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)
    if check and r.returncode:
        sys.exit(f"{' '.join(cmd)} failed:\n{r.stdout[-4000:]}{r.stderr[-2000:]}")
    return r


def pin(pins):
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    for (g, a), v in sorted(pins.items()):
        line = f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>"
        old = re.compile(rf"<dependency><groupId>{re.escape(g)}</groupId><artifactId>{re.escape(a)}</artifactId><version>[^<]*</version></dependency>")
        pom = old.sub(line, pom) if old.search(pom) else pom.replace(
            "    </dependencies>\n  </dependencyManagement>", f"      {line}\n    </dependencies>\n  </dependencyManagement>")
        print(f"prep: pinned {g}:{a}:{v} in pom.xml")
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)


def tree():
    out = os.path.join(OUT, "tree.txt")
    fixed = open(os.path.join(ROOT, "pom.xml")).read()
    for _ in range(30):
        r = mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-Dverbose", f"-DoutputFile={out}", check=False)
        m = re.search(r"Could not resolve version conflict among \[(.*)\] ->", r.stdout)
        if m:
            seen = [re.split(r":", c.split(" -> ")[-1]) for c in m.group(1).split(", ")]
            best = max((norm(s[3]) for s in seen), key=vkey)
            pin({(seen[0][0], seen[0][1]): best})
            continue
        if r.returncode:
            sys.exit(r.stdout[-4000:] + r.stderr[-2000:])
        chosen, seen = {}, {}
        for line in open(out).read().splitlines()[1:]:
            body = re.sub(r"^[|+\\\- ]*", "", line).lstrip("(")
            f = body.split(" ")[0].rstrip(")").split(":")
            ga, v = (f[0], f[1]), norm(f[-2])
            seen.setdefault(ga, set()).add(v)
            seen[ga].update(map(norm, re.findall(r"(?:omitted for conflict with|version managed from) ([^;)\s]+)", body)))
            if "omitted for" not in body:
                chosen[ga] = v
        for (g, a), v in chosen.items():
            pom = open(art(g, a, v, "pom")).read()
            for dm in re.findall(r"<dependencyManagement>(.*?)</dependencyManagement>", pom, re.S):
                for d in re.findall(r"<dependency>(.*?)</dependency>", dm, re.S):
                    t = dict(re.findall(r"<(groupId|artifactId|version)>([^<$]*)</", d))
                    if (t.get("groupId"), t.get("artifactId")) in chosen and t.get("version"):
                        seen[t["groupId"], t["artifactId"]].add(norm(t["version"]))
        pins = {ga: max(vs, key=vkey) for ga, vs in seen.items() if ga in chosen and vkey(max(vs, key=vkey)) > vkey(chosen[ga])
                and f"<groupId>{ga[0]}</groupId><artifactId>{ga[1]}</artifactId>" not in fixed}
        if not pins:
            return chosen
        pin(pins)
    sys.exit("prep: version pins did not settle")


def aars(graph):
    found = [(g, a, v) for (g, a), v in graph.items() if "<packaging>aar</packaging>" in open(art(g, a, v, "pom")).read()]
    missing = [x for x in found if not os.path.exists(art(*x, "aar"))]
    if missing:
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
                       "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                       for g, a, v in missing)
        pom = os.path.join(OUT, "aars.xml")
        with open(pom, "w") as f:
            f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aars</artifactId>"
                    f"<version>1</version><dependencies>{deps}</dependencies></project>")
        mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve", pom=pom)
    for g, a, v in found:
        dest = os.path.join(OUT, "aar", f"{g}.{a}")
        with zipfile.ZipFile(art(g, a, v, "aar")) as z:
            jar = art(g, a, v, "jar")
            if not os.path.exists(jar):
                with zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
                    names = set()
                    for inner in [n for n in z.namelist() if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]:
                        with zipfile.ZipFile(z.open(inner)) as j:
                            for e in j.infolist():
                                if e.filename not in names:
                                    names.add(e.filename)
                                    out.writestr(e, j.read(e))
                os.replace(jar + ".tmp", jar)
            z.extractall(dest, [n for n in z.namelist() if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
    for g, a in [ga for ga in graph if ga[1] == "kotlin-stdlib-common"]:
        jar = art(g, a, graph[g, a], "jar")
        if not os.path.exists(jar):
            zipfile.ZipFile(jar, "w").close()
    return [os.path.join(OUT, "aar", f"{g}.{a}") for g, a, v in found]


def fix_res(res):
    for d, _, files in os.walk(res):
        for n in files:
            if not n.endswith(".xml"):
                continue
            p = os.path.join(d, n)
            t = s = open(p, encoding="utf-8").read()
            t = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', t)
            t = re.sub(r"<attr\s+name=\"android:lStar\"\s*/>", '<attr name="android_lStar" format="float"/>', t)
            t = re.sub(r"\s*<item\s+name=\"android:lStar\">[^<]*</item>", "", t)
            t = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def manifest(libs):
    def load(path, pkg=None):
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP)
        root = ET.fromstring(text)
        pkg = pkg or root.get("package")
        for e in root.iter():
            for k in [k for k in e.attrib if k.startswith(TOOLS)]:
                del e.attrib[k]
            name = e.get(A + "name")
            if e.tag in ("activity", "activity-alias", "service", "receiver", "provider", "application") and name:
                e.set(A + "name", pkg + name if name.startswith(".") else name if "." in name else f"{pkg}.{name}")
        return root
    ET.register_namespace("android", A[1:-1])
    root = load(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
    app = root.find("application")
    comps = {c.get(A + "name"): c for c in app}
    perms = {p.get(A + "name") for p in root.findall("uses-permission")}
    for lib in libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        lm = load(path)
        for p in lm.findall("uses-permission") + lm.findall("permission"):
            if p.get(A + "name") not in perms:
                perms.add(p.get(A + "name"))
                root.insert(list(root).index(app), p)
        for c in lm.findall("application/*"):
            name = c.get(A + "name")
            if name not in comps:
                comps[name] = c
                app.append(c)
                continue
            have = {m.get(A + "name") for m in comps[name].findall("meta-data")}
            comps[name].extend(m for m in c.findall("meta-data") if m.get(A + "name") not in have)
    out = os.path.join(OUT, "AndroidManifest.xml")
    ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)
    return out


def link(libs, man):
    res = [os.path.join(lib, "res") for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    for r in res:
        fix_res(r)
    gen = os.path.join(OUT, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-m", "-J", gen,
           "--output-text-symbols", OUT, "-M", man, "-I", FRAMEWORK, "-F", os.path.join(OUT, "resources.ap_"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for r in res:
        cmd += ["-S", r]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("aapt failed:\n" + r.stderr[-6000:])
    return read_rtxt(os.path.join(OUT, "R.txt"))


def read_rtxt(path):
    return {(t, n): v for _, t, n, v in (l.split(" ", 3) for l in open(path).read().splitlines() if l)}


def library_r(libs, full):
    byp = {}
    for lib in libs:
        rt = os.path.join(lib, "R.txt")
        if os.path.exists(rt) and os.path.getsize(rt):
            pkg = ET.parse(os.path.join(lib, "AndroidManifest.xml")).getroot().get("package")
            byp.setdefault(pkg, {}).update(read_rtxt(rt))
    rdir = os.path.join(OUT, "r")
    shutil.rmtree(rdir, ignore_errors=True)
    for pkg, syms in byp.items():
        types = {}
        for (t, n), v in sorted(syms.items()):
            arr = v.startswith("{")
            val = full.get((t, n), "{ }" if arr else "0")
            types.setdefault(t, []).append(f"public static final int{'[]' if arr else ''} {n} = {val};")
        body = "".join(f"public static final class {t} {{\n" + "\n".join(f) + "\n}\n" for t, f in types.items())
        d = os.path.join(rdir, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w") as f:
            f.write(f"package {pkg};\npublic final class R {{\n{body}}}\n")


def check_app_r(full):
    committed = open(os.path.join(ROOT, "src", "main", "java", *APP.split("."), "R.java")).read()
    bad = [f"R.{t}.{n}: committed {v}, aapt {int(full[t, n], 16) if (t, n) in full else 'missing'}"
           for t, n, v in re.findall(r"R\.(\w+)\.(\w+) = (\d+);", committed)
           if (t, n) not in full or int(full[t, n], 16) != int(v)]
    if bad:
        sys.exit("prep: src/main/res does not give the committed R.java ids (pin them in res/values/public.xml):\n" + "\n".join(bad))


def test_config(man):
    d = os.path.join(OUT, "testcfg", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={man}\nandroid_resource_apk={os.path.join(OUT, 'resources.ap_')}\n"
                f"android_custom_package={APP}\n")


if __name__ == "__main__":
    if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
        sys.exit("prep: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)")
    os.makedirs(OUT, exist_ok=True)
    extension()
    libs = aars(tree())
    man = manifest(libs)
    full = link(libs, man)
    check_app_r(full)
    library_r(libs, full)
    test_config(man)
    print(f"prep: {len(libs)} AARs, resources linked, R ids match R.java")
