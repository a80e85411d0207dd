#!/usr/bin/env python3
"""Prepares what Maven can't: unpacks the AARs copied to target/deps (classes into
target/android-classes.jar, res/ for aapt), makes R and the resource apk with Debian's aapt,
builds the C stand-ins under stubs/native/<lib>/ into target/native/lib<lib>.so, and writes the
config through which Robolectric finds the manifest, resources and assets."""
import glob, os, re, subprocess, sys, zipfile

JAVA_HOME = sys.argv[1]
HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
TARGET = os.path.join(HERE, "target")
MAIN = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Packages whose R the code imports, beside the app's own.
R_PACKAGES = ["com.prisavik.portablesoftphonepackage", "com.belrazo.sdk", "com.belrazo.core", "com.radaee.viewlib"]


def unpack_aars():
    res_dirs, packages, seen = [], [], set()
    jar_path = os.path.join(TARGET, "android-classes.jar")
    with zipfile.ZipFile(jar_path + ".tmp", "w") as out:
        for aar in sorted(glob.glob(os.path.join(TARGET, "deps", "*.aar"))):
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                manifest = z.read("AndroidManifest.xml").decode()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
                inner = [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]
                for n in inner:
                    with zipfile.ZipFile(z.open(n)) as classes:
                        for entry in classes.namelist():
                            if entry.endswith("/") or entry.startswith("META-INF/") or entry in seen:
                                continue
                            seen.add(entry)
                            out.writestr(entry, classes.read(entry))
                res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
                if res:
                    dest = os.path.join(TARGET, "aar-res", name)
                    for n in res:
                        path = os.path.join(dest, n)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        data = z.read(n)
                        if n.endswith(".xml") and "/values" in n:
                            data = fix_values(data.decode()).encode()
                        with open(path, "wb") as f:
                            f.write(data)
                    res_dirs.append(os.path.join(dest, "res"))
    os.replace(jar_path + ".tmp", jar_path)
    return res_dirs, packages


def fix_values(text):
    # aapt 1 rejects <id name="x"/>, a format on a framework attribute (constraintlayout's
    # android:translationX) and the API 31 attribute android:lStar.
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)


def make_resources(res_dirs, packages):
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    extra = [p for p in R_PACKAGES + packages if p != "com.prisavik.ucang"]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "--extra-packages", ":".join(sorted(set(extra)))]
    for d in [os.path.join(MAIN, "res")] + res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(os.path.join(MAIN, "assets")):
        cmd += ["-A", os.path.join(MAIN, "assets")]
        # Assets are stored, not deflated, as an app's build keeps them, so openFd can open them.
        for ext in sorted({os.path.splitext(f)[1] for _, _, names in os.walk(os.path.join(MAIN, "assets")) for f in names} - {""}):
            cmd += ["-0", ext]
    subprocess.run(cmd, check=True)
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(r) as f:
            text = f.read()
        fixed = add_lstar(text)
        if fixed != text:
            with open(r, "w") as f:
                f.write(fixed)


LSTAR = 0x01010647  # android:lStar (API 31), unknown to Debian's framework-res


def add_lstar(text):
    # androidx.core reads R.styleable.ColorStateListItem_android_lStar (every compat colour state
    # list, e.g. SwitchCompat's track); the attribute that fix_values dropped goes back into R.
    m = re.search(r"int\[\] ColorStateListItem = \{([^}]*)\}", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        return text
    old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
    new = sorted(old + [LSTAR])
    text = text[:m.start(1)] + "\n            " + ", ".join("0x%08x" % v for v in new) + "\n        " + text[m.end(1):]
    text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                  lambda f: "%s%d;" % (f.group(1), new.index(old[int(f.group(2))])), text)
    return text.replace("public static final int[] ColorStateListItem = {",
                        "public static final int ColorStateListItem_android_lStar = %d;\n"
                        "        public static final int[] ColorStateListItem = {" % new.index(LSTAR), 1)


def build_natives():
    out = os.path.join(TARGET, "native")
    os.makedirs(out, exist_ok=True)
    inc = os.path.join(JAVA_HOME, "include")
    for lib in sorted(glob.glob(os.path.join(ROOT, "stubs", "native", "*"))):
        sources = sorted(glob.glob(os.path.join(lib, "*.c")))
        target = os.path.join(out, "lib%s.so" % os.path.basename(lib))
        subprocess.run(["gcc", "-shared", "-fPIC", "-O1", "-Wall", "-I", inc, "-I", os.path.join(inc, "linux"),
                        "-o", target] + sources, check=True)


def write_test_config():
    path = os.path.join(TARGET, "test-config", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_assets=%s\n" % os.path.join(MAIN, "assets"))
        f.write("android_custom_package=com.prisavik.ucang\n")


if __name__ == "__main__":
    res_dirs, packages = unpack_aars()
    make_resources(res_dirs, packages)
    build_natives()
    write_test_config()
