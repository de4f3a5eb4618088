package hydraulic.conveyor.app;

import dev.hydraulic.progress.api.ProgressReport;

import hydraulic.app.Application;
import hydraulic.app.impl.AppFrameworkRuntime;
import hydraulic.app.impl.InternalAccess;
import hydraulic.utils.os.OperatingSystemPaths;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.spi.ToolProvider;

import org.jetbrains.annotations.NotNull;

import picocli.CommandLine;

@CommandLine.Command(
        name = "conveyor",
        versionProvider = ConveyorApplication.class,
        description = "Packages desktop apps for Windows, macOS and Linux.",
        descriptionHeading = "%n",
        optionListHeading = "%n@|underline Options|@%n",
        commandListHeading = "%n@|underline Commands|@%n",
        usageHelpAutoWidth = true
)
public class ConveyorApplication extends Conveyor implements Application, InternalAccess, CommandLine.IVersionProvider {
    /**
     * Set by main and test before the runtime starts, so code reached during initialisation can
     * read it. Tool.run never sets it, so under a ToolProvider it keeps whatever an earlier main
     * or test call left.
     */
    public static Conveyor app;
    /**
     * Must be initialised before the option fields below, because their defaults read it during
     * construction; static initialisers run before any instance exists.
     */
    private static OperatingSystemPaths applicationPaths = OperatingSystemPaths.current("Hydraulic", "Conveyor");
    @CommandLine.Mixin
    hydraulic.app.impl.BaseFlags baseFlags;
    
    @NotNull
    public static Metadata metadata = new Metadata("Conveyor", "conveyor", "Hydraulic", version(), false, "Packages desktop apps for Windows, macOS and Linux.", null, null);
    /**
     * This default is resolved per instance from the current OS paths; picocli overwrites it only
     * when the flag is given.
     */
    @CommandLine.Option(names = "--cache-dir", paramLabel = "DIR", description = "Where to store cache files that you are free to delete. Defaults to ${DEFAULT-VALUE}", order = 90)
    private Path pathToCache = applicationPaths.getLocalCache();
    @CommandLine.Option(names = "--data-dir", paramLabel = "DIR", description = "Where to store app-private data. Defaults to ${DEFAULT-VALUE}", order = 90)
    private Path pathToPersistentData = applicationPaths.getPersistent();
    @CommandLine.Option(names = "--conf-dir", paramLabel = "DIR", description = "The directory where per-user settings are stored. Defaults to ${DEFAULT-VALUE}", order = 90)
    private Path pathToConfiguration = applicationPaths.getConfiguration();
    @CommandLine.Option(names = "--logs-dir", paramLabel = "DIR", description = "Where to store per-execution log files. Defaults to ${DEFAULT-VALUE}", order = 90)
    private Path pathToLogging = applicationPaths.getLogging();
    private ProgressReport.Tracker progress = null;

    public static void main(String[] args) {
        try {
            // Recorded before the application object is built so that the startup time includes
            // construction and option defaulting.
            AppFrameworkRuntime.setStartupNanoTime(System.nanoTime());
            ConveyorApplication application = new ConveyorApplication();
            app = application;
            AppFrameworkRuntime.init(application, metadata, args, null);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Runs the command in-process and returns the instance so callers can inspect its state
     * afterwards.
     */
    public static Conveyor test(String... args) throws Exception {
        ConveyorApplication application = new ConveyorApplication();
        app = application;
        try {
            AppFrameworkRuntime.test(application, null, args);
        } finally {
            // Closes the instance even when the run throws, but only if the class implements
            // AutoCloseable.
            if (application instanceof AutoCloseable) {
                ((AutoCloseable) application).close();
            }

        }

        return application;
    }

    private static String version() {
        String vstr = System.getProperty("app.version");
        // "Dev" stands in when app.version is absent, e.g. when run outside a packaged build.
        return vstr != null ? vstr : "Dev";
    }

    @NotNull
    public Metadata getApplicationMetadata() {
        return metadata;
    }

    public String[] getVersion() throws Exception {
        return AppFrameworkRuntime.versionArray(metadata.getVendor(), metadata.getDisplayName(), metadata.getVersion(), "hydraulic.conveyor.app.Conveyor");
    }

    @NotNull
    public Path getPathToCache() {
        return this.pathToCache;
    }

    @NotNull
    public Path getPathToPersistentData() {
        return this.pathToPersistentData;
    }

    @NotNull
    public Path getPathToConfiguration() {
        return this.pathToConfiguration;
    }

    @NotNull
    public hydraulic.app.impl.BaseFlags getBaseFlags() {
        return this.baseFlags;
    }

    @NotNull
    public Path getPathToLogging() {
        return this.pathToLogging;
    }

    @NotNull
    public Path getPathToAppFiles() {
        // Unlike the other paths, this has no default: without app.dir, the call fails rather than
        // guessing a location.
        String dir = System.getProperty("app.dir");
        if (dir == null) {
            throw new UnsupportedOperationException("The app.dir system property is not set.");
        } else {
            return Paths.get(dir);
        }
    }

    @Override
    @NotNull
    public ProgressReport.Tracker getProgressTracker() {
        // Lazily falls back to the runtime's global tracker, so a tracker supplied through
        // trackProgressWith before the first call wins.
        if (this.progress == null) {
            this.progress = AppFrameworkRuntime.getDefaultGlobalProgressTracker();
        }

        return this.progress;
    }

    @Override
    public ConveyorApplication trackProgressWith(@NotNull ProgressReport.Tracker progress) {
        this.progress = progress;
        return this;
    }

    public void submitAsTelemetry(@NotNull String tag, @NotNull String message) {
        AppFrameworkRuntime.submitAsTelemetry(this, tag, message);
    }

    public void redactToken(@NotNull String token) {
        // The markers app.signing-key may hold instead of a key are not secrets.
        if (!token.equals("none") && !token.equals("keyring")) AppFrameworkRuntime.redactToken(token);
    }

    public static class Tool implements ToolProvider, ProgressReport.Trackable {
        private ProgressReport.Tracker progressTracker = null;

        public Tool() {
        }

        @Override
        public String name() {
            return "conveyor";
        }

        @Override
        @NotNull
        public Tool trackProgressWith(@NotNull ProgressReport.Tracker progressTracker) {
            this.progressTracker = progressTracker;
            return this;
        }

        @Override
        public int run(PrintWriter out, PrintWriter err, String... args) {
            ConveyorApplication app = new ConveyorApplication();
            // A null tracker leaves the instance on the global default tracker.
            if (this.progressTracker != null) {
                app.trackProgressWith(this.progressTracker);
            }

            return AppFrameworkRuntime.runFromToolProvider(app, null, out, err, args);
        }
    }
}
