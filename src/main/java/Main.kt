/*
 * Entry point that builds one S3 client from the environment, shares it with every subcommand, and
 * closes it when done.
 */
import aws.sdk.kotlin.services.s3.S3Client

import com.github.ajalt.clikt.core.subcommands

import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    S3Client.fromEnvironment().use { s3 ->
        S3BackupTool().subcommands(Create(s3), Restore(s3), RestoreFile(s3)).main(args)
    }
}
