/*
 * Collects diagnostics. capture empties the frame-dump directory and writes a trigger file into
 * the profile. save zips the profile's log and settings files, plus every plain file in the dump
 * directory, into the public download folder. Zipping runs on its own thread and reports the
 * outcome to a callback as a user-facing message.
 */
package io.github.lanberen.mhs2port;

import java.io.File;
import java.io.IOException;

/**
 * 打包问题报告：日志、设置文件和帧转储目录里的文件，存成 zip 放到下载目录。
 */
final class BugReport {
    private BugReport() {
    }

    /** 帧转储目录。 */
    static final String DUMPS = "/storage/emulated/0/NieR-volcados";
    /** 报告输出到公共下载目录。 */
    static final String ZIP = "/storage/emulated/0/Download/mhs2-report.zip";

    /** 清空帧转储目录，再写触发文件开始抓取。 */
    static void capture(File profile) {
        // Clearing comes before the trigger, so the dump directory holds only files written after
        // it.
        clearDir(new File(DUMPS));
        trigger(profile, "trazar", "completa");
    }

    /** 在 profile 目录下写一个触发文件，成功返回 true。 */
    static boolean trigger(File profile, String file, String value) {
        if (profile == null)
            return false;
        try {
            // The value is encoded with the platform default charset, and an existing file is
            // overwritten.
            java.nio.file.Files.write(new File(profile, file).toPath(), value.getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 后台打包，完成后把给用户看的提示交给 done。 */
    static void save(File profile, java.util.function.Consumer<String> done) {
        save(profile, false, done);
    }

    /** chinese 为 true 时提示用中文。 */
    static void save(File profile, boolean chinese, java.util.function.Consumer<String> done) {
        new Thread(() -> {
            File out = new File(ZIP);
            String report;
            // Profile files that do not exist are skipped by add, so a partial report is still
            // written.
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out))) {
                String[] parts = {"log.txt", "log_1.txt", "mhs2.ini", "game_settings.txt", "rutas.txt", "integer_textures.txt"};
                for (String part : parts)
                    if (profile != null)
                        add(zip, new File(profile, part), part);
                // Dump files are stored under frame/, and subdirectories are left out.
                File[] frames = new File(DUMPS).listFiles();
                if (frames != null)
                    for (File f : frames)
                        if (f.isFile())
                            add(zip, f, "frame/" + f.getName());
                report = String.format(java.util.Locale.ROOT, chinese ? "报告已保存到 Download/mhs2-report.zip（%.1f MB）。" : "Report saved: Download/mhs2-report.zip (%.1f MB).", out.length() / 1_048_576.0);
            } catch (IOException e) {
                report = (chinese ? "无法保存报告：" : "Couldn't save the report: ") + e.getMessage();
            }
            // done runs on the worker thread, not on the thread that called save.
            done.accept(report);
        }, "Report").start();
    }

    private static void add(java.util.zip.ZipOutputStream zip, File file, String as) throws IOException {
        if (!file.isFile())
            return;
        zip.putNextEntry(new java.util.zip.ZipEntry(as));
        java.nio.file.Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    /** 递归删除目录里的内容，目录本身保留。 */
    private static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // Each subdirectory is emptied first so that its own delete can succeed; failed deletes
        // are ignored.
        for (File f : files) {
            if (f.isDirectory())
                clearDir(f);
            f.delete();
        }
    }
}
