/*
 * Drives the command-line tool end to end against an in-process S3 mock that starts with a
 * "backups" bucket. Each test gets a fresh source directory named docs, holding a.txt and
 * sub/b.txt, plus an empty destination. The create helper runs the create subcommand and parses
 * the key from its output. The restore tests then pass that key back as an argument.
 */
import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.s3.S3Client

import aws.smithy.kotlin.runtime.net.url.Url

import com.adobe.testing.s3mock.junit5.S3MockExtension

import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.testing.test

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

import org.junit.jupiter.api.extension.RegisterExtension

class BackupToolTest {
    companion object {
        /**
         * JvmField makes this a static field, which lets JUnit register the extension once for the
         * whole class.
         */
        @JvmField
        @RegisterExtension
        val s3Mock: S3MockExtension = S3MockExtension.builder().silent().withInitialBuckets("backups").build()
    }

    val s3 = S3Client {
        region = "us-east-1"
        endpointUrl = Url.parse("http://127.0.0.1:${s3Mock.httpPort}")
        // Path-style addressing keeps the bucket in the URL path, so requests can reach the mock
        // at a plain IP address. The credentials are placeholder values.
        forcePathStyle = true
        credentialsProvider = StaticCredentialsProvider { accessKeyId = "key"; secretAccessKey = "secret" }
    }
    val source = createTempDirectory().toFile().resolve("docs").apply {
        resolve("sub").mkdirs()
        resolve("a.txt").writeText("alpha")
        resolve("sub/b.txt").writeText("beta")
    }
    val destination = createTempDirectory().toFile()

    /**
     * Clikt's test runner captures stdout instead of exiting. restoreFileOfMissingPathFails relies
     * on the IllegalArgumentException from restoreFile reaching the caller.
     */
    fun run(vararg args: String) = S3BackupTool().subcommands(Create(s3), Restore(s3), RestoreFile(s3)).test(args.toList())

    /**
     * The greedy group runs to the last quote on the line. The !! fails the test if no key is
     * printed.
     */
    fun create() = Regex("key '(.+)'").find(run("create", source.path, "backups").stdout)!!.groupValues[1]

    @Test
    fun restoreRecreatesTheDirectory() {
        run("restore", "backups", create(), destination.path)
        assertEquals("alpha", destination.resolve("docs/a.txt").readText())
        assertEquals("beta", destination.resolve("docs/sub/b.txt").readText())
    }

    @Test
    fun restoreFileRestoresOnlyThatFile() {
        run("restore-file", "backups", create(), "docs/sub/b.txt", destination.path)
        assertEquals("beta", destination.resolve("docs/sub/b.txt").readText())
        assertFalse(destination.resolve("docs/a.txt").exists())
    }

    @Test
    fun restoreFileOfMissingPathFails() {
        val key = create()
        val error = assertFailsWith<IllegalArgumentException> { run("restore-file", "backups", key, "docs/c.txt", destination.path) }
        assertContains(error.message!!, "docs/c.txt")
    }

    @Test
    fun helpListsTheCommands() {
        val help = run("--help").stdout
        listOf("create", "restore", "restore-file").forEach { assertContains(help, it) }
    }
}
