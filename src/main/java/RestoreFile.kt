/*
 * Command that pulls one file, named by its path inside a backup, out of a backup in S3 and writes
 * it under an existing local directory.
 */
import aws.sdk.kotlin.services.s3.S3Client

import backup.BackupClient

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.help
import com.github.ajalt.clikt.parameters.types.file

import java.io.File

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

class RestoreFile(val s3: S3Client) : CliktCommand(help = "Restore a single file from a backup from AWS S3.") {
    val bucket: String by argument().help("Name of S3 bucket to restore the backup from")
    val backupKey: String by argument().help("The S3 key of the backup to restore")
    /**
     * Passed to BackupClient.restoreFile unchanged, with no check here that the path exists in the
     * backup.
     */
    val filePath: String by argument().help("File path within the backup")
    val destination: File by argument().file(mustExist = true).help("Directory to restore to")

    override fun run() = runBlocking {
        // The parser checks only that the path exists, so a destination that is not a directory is
        // refused here with exit status 1.
        if (!destination.isDirectory) {
            echo("Destination must be an existing directory", err = true)
            exitProcess(1)
        }
        val client = BackupClient(s3, bucket)
        client.restoreFile(destination.toPath(), backupKey, filePath)
        echo("Successfully restored '$filePath' from backup '$backupKey' to '$destination'")
    }
}
