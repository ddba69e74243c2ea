/*
 * Command that restores a whole backup, named by its S3 key, from a bucket into an existing local
 * directory using BackupClient.restore.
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

class Restore(val s3: S3Client) : CliktCommand(help = "Restore a backup from AWS S3.") {
    val bucket: String by argument().help("Name of S3 bucket to restore the backup from")
    val backupKey: String by argument().help("The S3 key of the backup to restore")
    val destination: File by argument().file(mustExist = true).help("Directory to restore to")

    override fun run() = runBlocking {
        // The file argument only checks that the path exists, so a plain file would pass; this
        // rejects it and ends the process with status 1 before any S3 call.
        if (!destination.isDirectory) {
            echo("Destination must be an existing directory", err = true)
            exitProcess(1)
        }
        val client = BackupClient(s3, bucket)
        client.restore(destination.toPath(), backupKey)
        echo("Successfully restored backup '$backupKey' to '$destination'")
    }
}
