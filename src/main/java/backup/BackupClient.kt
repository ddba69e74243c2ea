/*
 * Packs a file or directory tree into a temporary zip, uploads it to an S3 bucket under a
 * timestamped key, and downloads such archives to unpack them onto disk. Entry names start with
 * the source's own name, so unpacking under a destination recreates the source there. Both restore
 * methods go through extract. Each operation works on its own temporary local archive, which a
 * finally block deletes.
 */
package backup

import aws.sdk.kotlin.services.s3.S3Client
import aws.sdk.kotlin.services.s3.model.GetObjectRequest
import aws.sdk.kotlin.services.s3.putObject

import aws.smithy.kotlin.runtime.content.ByteStream
import aws.smithy.kotlin.runtime.content.fromFile
import aws.smithy.kotlin.runtime.content.writeToFile

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Stores each backup as one zip archive in the bucket. Entries are named by their path relative to
 * the source's parent directory, which is the path that restoreFile takes.
 */
class BackupClient(val s3: S3Client, val bucket: String) {
    suspend fun upload(source: File): String {
        // Instant.toString is ISO-8601, so a source named docs gives a key like
        // docs-<instant>.zip, and the caller gets this key back to restore from later.
        val backupKey = "${source.name}-${Instant.now()}.zip"
        val archive = File.createTempFile("backup", ".zip")
        // absoluteFile is needed because a relative File such as "docs" has no parentFile.
        // Relativizing to the parent gives, for /tmp/x/docs/sub/b.txt, the entry docs/sub/b.txt.
        val parent = source.absoluteFile.parentFile
        try {
            ZipOutputStream(archive.outputStream()).use { zip ->
                source.walk().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(parent).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // The use block has already closed the ZipOutputStream, so the archive is complete
            // before its bytes are sent.
            s3.putObject {
                bucket = this@BackupClient.bucket
                key = backupKey
                body = ByteStream.fromFile(archive)
            }
        } finally {
            // This runs whether or not zipping or the upload throws.
            archive.delete()
        }
        return backupKey
    }

    suspend fun restore(destination: Path, backupKey: String) {
        extract(destination, backupKey) { true }
    }

    suspend fun restoreFile(destination: Path, backupKey: String, filePath: String) {
        val restored = extract(destination, backupKey) { it == filePath }
        // A name with no matching entry yields a count of zero, which becomes an
        // IllegalArgumentException naming the path.
        require(restored > 0) { "File '$filePath' not found in backup '$backupKey'" }
    }

    /**
     * Downloads the backup and writes each entry that the filter accepts under destination,
     * returning how many were written.
     */
    private suspend fun extract(destination: Path, backupKey: String, filter: (String) -> Boolean): Int {
        val archive = File.createTempFile("backup", ".zip")
        try {
            // The body is written inside the lambda, where the response stream is still open. With
            // no body, the temp file stays empty and yields no entries.
            s3.getObject(GetObjectRequest { bucket = this@BackupClient.bucket; key = backupKey }) { it.body?.writeToFile(archive) }
            var count = 0
            ZipInputStream(archive.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.filter { filter(it.name) }.forEach { entry ->
                    val target = destination.resolve(entry.name)
                    Files.createDirectories(target.parent)
                    // ZipInputStream stops reading at the end of the current entry, so this copies
                    // just that entry's bytes.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING)
                    count++
                }
            }
            return count
        } finally {
            archive.delete()
        }
    }
}
