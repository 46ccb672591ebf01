#!/usr/bin/env python3
"""The project's Android glue, run by Maven in generate-sources (see pom.xml).

1. Unpacks each AAR's classes.jar and libs/*.jar: main AARs into target/classes, test-only AARs into
   target/test-classes.
2. Runs aapt over src/main/res and the main AARs' res against Debian's framework-res.apk: the resource
   table target/android/resources.ap_ and the R classes of the app and the libraries.
3. Checks that aapt gave the ids that the hand-written R.java holds, and writes Robolectric's
   test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.norvitra.rmk.employee'


def aars(kind):
    folder = os.path.join(TARGET, 'aars', kind)
    return sorted(os.path.join(folder, n) for n in os.listdir(folder) if n.endswith('.aar')) if os.path.isdir(folder) else []


def unpack_classes(aar, into):
    os.makedirs(into, exist_ok=True)
    with zipfile.ZipFile(aar) as outer:
        for entry in outer.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with zipfile.ZipFile(outer.open(entry)) as jar:
                    for member in jar.namelist():
                        if member.endswith('.class') or (member.startswith('META-INF/') and member.endswith(('.kotlin_module', '.version'))):
                            jar.extract(member, into)


def fix_values(text):
    # aapt1 rejects the short <id name="x"/> form, and framework-res (Android 10) lacks android:lStar.
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
    return text


def unpack_res(aar, into):
    """Returns (res folder or None, package name or None) of one AAR."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        has_r = 'R.txt' in names and z.read('R.txt').strip()
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res:
            return None, package if has_r else None
        for n in res:
            path = os.path.join(into, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if '/values' in n and n.endswith('.xml'):
                data = fix_values(data.decode()).encode()
            open(path, 'wb').write(data)
    return os.path.join(into, 'res'), package if has_r else None


def check_ids(generated):
    """The hand-written R.java keeps its ids: aapt must give the same, then its own copy goes."""
    ours = os.path.join(SRC, *APP_PACKAGE.split('.'), 'R.java')
    theirs = os.path.join(generated, *APP_PACKAGE.split('.'), 'R.java')
    pattern = re.compile(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);')
    want = {k: int(v, 0) for k, v in pattern.findall(open(ours).read())}
    got = {k: int(v, 0) for k, v in pattern.findall(open(theirs).read())}
    wrong = {k: (hex(v), hex(got.get(k, 0))) for k, v in want.items() if got.get(k) != v}
    if wrong:
        sys.exit(f'aapt ids differ from R.java (want, got): {wrong}')
    os.remove(theirs)


def main():
    main_aars = aars('main')
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, 'classes'))
    for aar in aars('all'):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, os.path.join(TARGET, 'test-classes'))

    res_root = os.path.join(TARGET, 'android', 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in main_aars:
        res, package = unpack_res(aar, os.path.join(res_root, os.path.basename(aar)[:-4]))
        if res:
            res_dirs.append(res)
        if package and package not in packages:
            packages.append(package)
    generated = os.path.join(TARGET, 'generated-sources', 'aapt')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    ap = os.path.join(TARGET, 'android', 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
               '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '-F', ap, '-J', generated, '--extra-packages', ':'.join(packages)]
    subprocess.run(command, check=True)
    check_ids(generated)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_resource_apk={ap}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
