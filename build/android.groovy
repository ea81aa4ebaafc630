// Build step for the Android parts Maven does not handle: unpacks each AAR's classes (and the
// jars it holds) onto the class path, and runs Debian's aapt on the app's resources and on the
// resources of the AARs that need their own R class.
import java.util.zip.ZipFile

def unzip(File zip, File dest) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dest, e.name)
            if (!out.exists()) {
                out.parentFile.mkdirs()
                out.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
    }
}

def target = new File(project.build.directory)
def gen = new File(target, "generated-sources/r")
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aar/" + a.groupId + "." + a.artifactId)
    unzip(a.file, dir)
    def classes = new File(target, a.scope == "test" ? "test-classes" : "classes")
    ([new File(dir, "classes.jar")] + (new File(dir, "libs").listFiles() ?: []).toList())
            .findAll { it.name.endsWith(".jar") && it.exists() }.each { unzip(it, classes) }
    def res = new File(dir, "res")
    if (a.scope != "test" && res.isDirectory() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    }
}
gen.mkdirs()
def manifest = new File(project.basedir, "src/main/AndroidManifest.xml")
def apk = new File(target, "resources.ap_")
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen.path, "-M", manifest.path,
           "-S", new File(project.basedir, "src/main/res").path]
resDirs.each { cmd += ["-S", it.path] }
if (packages) cmd += ["--extra-packages", packages.join(":")]
cmd += ["-A", new File(project.basedir, "src/main/assets").path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)
def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=ir.pellafen.del\n"
