/*
 * Command that uploads an existing file or directory to an S3 bucket through BackupClient, then
 * prints the key the upload returns so it can later be given to a restore command.
 */
import aws.sdk.kotlin.services.s3.S3Client

import backup.BackupClient

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.help
import com.github.ajalt.clikt.parameters.types.file

import java.io.File

import kotlinx.coroutines.runBlocking

class Create(val s3: S3Client) : CliktCommand(help = "Create a backup of a file or directory.") {
    val source: File by argument().file(mustExist = true).help("File or directory to backup")
    val bucket: String by argument().help("Name of S3 bucket to backup to")

    /**
     * runBlocking lets the suspending upload run inside Clikt's non-suspending run.
     */
    override fun run() = runBlocking {
        val client = BackupClient(s3, bucket)
        val backupKey = client.upload(source)
        echo("Successfully created backup with key '$backupKey'")
    }
}
