#!/usr/bin/env python3
"""Does for this Android app what plain Maven cannot; run before mvn, as often as you like.

Gradle-published POMs name AAR dependencies as if they were jars. This script
1. writes .aar-repo/, a file repository holding a build extension that maps type aar to a jar,
   and each AAR's classes as that artifact's jar (with its POM and a maven-metadata.xml);
2. packages src/main/res and every AAR's res with aapt into target/resources.ap_ (read by Robolectric);
3. writes the libraries' R classes to target/generated-sources/r (the app's own R is the committed R.java).
Needs only python3, java 17, mvn and Debian's aapt and android-framework-res.
"""
import hashlib, io, re, shutil, subprocess, sys, time, zipfile
from pathlib import Path
from xml.etree import ElementTree

ROOT = Path(__file__).resolve().parent.parent
REPO, WORK = ROOT / '.aar-repo', ROOT / 'target' / 'prep'
AP, RDIR = ROOT / 'target' / 'resources.ap_', ROOT / 'target' / 'generated-sources' / 'r'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
DEP = 'org.apache.maven.plugins:maven-dependency-plugin:3.6.1'  # the default 2.8 resolves jars for tree
HELP = 'org.apache.maven.plugins:maven-help-plugin:3.5.1'
APP_R = ROOT / 'src' / 'main' / 'java' / 'ru' / 'tortatix' / 'krona' / 'R.java'
EXT = ('ru.tortatix.build', 'aar-handler', '1')
COMPONENTS = '''<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><packaging>aar</packaging>
    <language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
'''
POM = '''<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>{}</groupId><artifactId>{}</artifactId><version>{}</version><packaging>{}</packaging>{}</project>
'''


def mvn(*args, pom=ROOT / 'pom.xml'):
    run = subprocess.run(['mvn', '-B', '-q', '-f', str(pom), *args], capture_output=True, text=True)
    if run.returncode:
        sys.exit(f'{run.stdout}{run.stderr}prep: mvn {" ".join(args)} failed')
    return re.sub(r'\x1b\[[0-9;]*m', '', run.stdout)  # -B leaves colour in help:evaluate's output


def put(path, data):
    """Writes only what changed (so Maven's cached copies stay valid), with the .sha1 Maven checks."""
    data = data.encode() if isinstance(data, str) else data
    if not path.exists() or path.read_bytes() != data:
        path.parent.mkdir(parents=True, exist_ok=True)
        path.write_bytes(data)
        Path(f'{path}.sha1').write_text(hashlib.sha1(data).hexdigest())


def install(g, a, v, jar, pom):
    base = REPO.joinpath(*g.split('.'), a)
    put(base / v / f'{a}-{v}.jar', jar)
    put(base / v / f'{a}-{v}.pom', pom)
    # Versions chosen through a range like [1.6.0] are fetched only from a repository whose metadata lists them.
    versions = sorted(d.name for d in base.iterdir() if d.is_dir())
    put(base / 'maven-metadata.xml', f'<metadata><groupId>{g}</groupId><artifactId>{a}</artifactId><versioning>'
        f'<release>{versions[-1]}</release><versions>{"".join(f"<version>{x}</version>" for x in versions)}'
        f'</versions><lastUpdated>20240101000000</lastUpdated></versioning></metadata>')


def zip_bytes(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), data)  # fixed times: same bytes each run
    return buf.getvalue()


def tree_artifacts(local):
    """(g, a, v, packaging) of every dependency Maven picked, read from the POMs alone."""
    out = set()
    for line in (WORK / 'tree.txt').read_text().splitlines()[1:]:
        m = re.match(r'[| +\\-]*([^\s:(]+):([^\s:]+):[^\s:]+:(?:[^\s:]+:)?([^\s:]+):\w+', line)
        if m:
            g, a, v = m.groups()
            pom = ElementTree.parse(Path(local, *g.split('.'), a, v, f'{a}-{v}.pom')).getroot()
            packaging = pom.find('{http://maven.apache.org/POM/4.0.0}packaging')
            out.add((g, a, v, 'jar' if packaging is None else packaging.text.strip()))
    return sorted(out)


def fetch_aars(local, aars):
    missing = [x for x in aars if not Path(local, *x[0].split('.'), x[1], x[2], f'{x[1]}-{x[2]}.aar').exists()]
    if missing:
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                       '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                       '</exclusion></exclusions></dependency>' for g, a, v, _ in missing)
        put(WORK / 'aars' / 'pom.xml', POM.format('prep', 'aars', '1', 'pom', f'<dependencies>{deps}</dependencies>'))
        mvn(f'{DEP}:resolve', pom=WORK / 'aars' / 'pom.xml')


def fix_res(text):
    text = re.sub(r'<id\s+name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)  # aapt v1 refuses <id/>
    # android:lStar is API 31; Debian's framework-res is API 29.
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return re.sub(r'\s*<(attr|item) name="android:lStar"(\s*/>|>[^<]*</item>)', '', text)


def unpack(local, g, a, v):
    """Installs the AAR's classes as a jar; returns its package (if it has resources) and its res dir."""
    aar = zipfile.ZipFile(Path(local, *g.split('.'), a, v, f'{a}-{v}.aar'))  # read-only: closed with the process
    names = aar.namelist()
    entries, seen = [], set()
    for inner in ['classes.jar'] + sorted(n for n in names if re.fullmatch(r'libs/[^/]+\.jar', n)):
        if inner in names:
            with zipfile.ZipFile(aar.open(inner)) as z:
                for e in z.infolist():
                    if not e.is_dir() and e.filename not in seen:
                        seen.add(e.filename)
                        entries.append((e.filename, z.read(e)))
    install(g, a, v, zip_bytes(entries), Path(local, *g.split('.'), a, v, f'{a}-{v}.pom').read_bytes())
    res = WORK / 'res' / f'{g}_{a}'
    for n in names:
        if n.startswith('res/') and not n.endswith('/'):
            data = aar.read(n)
            if n.endswith('.xml'):
                data = fix_res(data.decode('utf-8')).encode('utf-8')
            res.joinpath(n[4:]).parent.mkdir(parents=True, exist_ok=True)
            res.joinpath(n[4:]).write_bytes(data)
    symbols = aar.read('R.txt').strip() if 'R.txt' in names else b''
    package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode('utf-8')).group(1)
    return package if symbols else None, res if res.is_dir() else None


def check_ids():
    """The committed R.java must name the ids aapt handed out (res/values/public.xml pins them)."""
    dump = subprocess.run(['aapt', 'dump', 'resources', str(AP)], capture_output=True, text=True).stdout
    kind = None
    for cls, name, value in re.findall(r'class (\w+) |int (\w+) = (0x[0-9a-f]+)', APP_R.read_text()):
        kind = cls or kind
        if name and not re.search(rf'{value} ru.tortatix.krona:{kind}/{name.replace("_", "[._]")}:', dump):
            sys.exit(f'prep: R.{kind}.{name} is not {value} in the .ap_: see src/main/res/values/public.xml')


def main():
    start = time.time()
    shutil.rmtree(WORK, ignore_errors=True)
    WORK.mkdir(parents=True)
    put(REPO.joinpath(*EXT[0].split('.'), *EXT[1:], f'{EXT[1]}-{EXT[2]}.jar'),
        zip_bytes([('META-INF/plexus/components.xml', COMPONENTS)]))
    put(REPO.joinpath(*EXT[0].split('.'), *EXT[1:], f'{EXT[1]}-{EXT[2]}.pom'), POM.format(*EXT, 'jar', ''))
    local = mvn(f'{DEP}:tree', '-Dverbose', f'-DoutputFile={WORK / "tree.txt"}',
                f'{HELP}:evaluate', '-Dexpression=settings.localRepository', '-DforceStdout').strip()
    aars = [x for x in tree_artifacts(local) if x[3] == 'aar']
    fetch_aars(local, aars)
    packages, res_dirs = [], []
    for g, a, v, _ in aars:
        package, res = unpack(local, g, a, v)
        packages += [package] if package and package not in packages else []
        res_dirs += [res] if res else []
    shutil.rmtree(RDIR, ignore_errors=True)
    RDIR.mkdir(parents=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', 'src/main/res']
    cmd += [x for d in res_dirs for x in ('-S', str(d))]
    cmd += ['-J', str(RDIR), '-F', str(AP), '--extra-packages', ':'.join(packages)]
    run = subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)
    if run.returncode:
        sys.exit(f'{run.stdout}{run.stderr}prep: aapt failed')
    check_ids()
    shutil.rmtree(RDIR / 'ru' / 'tortatix' / 'krona')  # the committed R.java is the app's R
    print(f'prep: {len(aars)} AARs, {len(packages)} library R classes, {AP.relative_to(ROOT)} '
          f'in {time.time() - start:.0f} s')


if __name__ == '__main__':
    main()
