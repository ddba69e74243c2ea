/*
 * Root command that Main attaches the subcommands to; its run just calls shortHelp.
 */
import com.github.ajalt.clikt.core.CliktCommand

class S3BackupTool : CliktCommand(help = "A simple AWS S3 backup tool. This tool assumes credentials are properly configured using aws-cli.") {
    override fun run() {
        shortHelp(currentContext)
    }
}
