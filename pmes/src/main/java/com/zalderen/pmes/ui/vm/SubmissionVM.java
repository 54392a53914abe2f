/*
 * Backs a ZK job submission form: it builds and edits a JobSubmission, validates it, turns it into
 * a BES JobDefinitionType and starts it through JobManager. `init` sets up the submission in one
 * of three ways. It is either new, taken from the static `jobs` map (shared by every instance and
 * filled by `submit` under the returned job id), or rebuilt from a running job's JSDL in
 * JobManager's job store. The storage and application lists are then loaded per user. Commands
 * edit the stage-in and stage-out lists, open management windows, or upload a local file onto the
 * shared disk. For an upload, `saveFile` records a stage-in position in `fileUploadTargetIndex`
 * and a later upload callback fills that entry. `submit` runs `validateForm`, which also prunes
 * stage-ins, before any job definition is generated.
 */
package com.zalderen.pmes.ui.vm;

import com.zalderen.pmes.client.jobdescription.COMPSsJobGenerator;
import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.types.db.Argument;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.types.ui.DataStage;
import com.zalderen.pmes.types.ui.JobSubmission;
import com.zalderen.pmes.ui.auth.AuthenticationService;
import com.zalderen.pmes.util.ConfigManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.ExecutionArgParam;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.io.Files;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

public class SubmissionVM {

    /**
     * Each message is written both to the log and to a browser alert by the upload listener.
     */
    private static final String UPLOAD_DISABLED_MSG = "PMES Configuration doesn't have SHARED_DISK. Files cannot be uploaded from local without this feature. Please contact your administrator";
    private static final String FILE_EXISTS_MSG = "The specified file already exists in the server. Please browse SharedDisk";
    private static final String UPLOAD_FILE_EMPTY = "Uploaded file not specified";
    private static final String BASE_DIR_CREATION_MSG = "Error creating base target dir";
    private static final String FILE_COPY_MSG = "ERROR copying file, please check format";

    /** List of Applications */
    private List<Application> applications;
    /** List of available languages */
    private List<String> languages;
    /** List of source storages */
    private List<StorageElement> sourceStoragesList;
    /** List of target storages */
    private List<StorageElement> targetStoragesList;

    /** Currently configured job */
    private JobSubmission submission;

    /** Logged user */
    private String username;
    /** Copy of job submissions to track the submission applications **/
    private static Map<String, JobSubmission> jobs = new ConcurrentHashMap<String, JobSubmission>();

    /**
     * Set by saveFile and read later by the upload listener, which addresses the stage-in by
     * position. It therefore refers to whatever entry sits at that index when the upload arrives;
     * a DataStage not found by indexOf leaves it at -1 and the listener stops.
     */
    private int fileUploadTargetIndex = -1; // -1 means no target index set

    /**
     * Static so that the static submitJob can log through it as well.
     */
    private static final Logger logger = Logger.getLogger("pmes.UI");

    /*
     * Getters
     */

    public List<Application> getApplications() {
        // Every list getter builds a new ListModelList around the current field on each read, so a
        // reload that replaces the field is seen on the next binding read.
        return new ListModelList<Application>(this.applications);
    }

    public List<String> getLanguages() {
        return new ListModelList<String>(this.languages);
    }

    public List<StorageElement> getSourceStoragesList() {
        return new ListModelList<StorageElement>(this.sourceStoragesList);
    }

    public List<StorageElement> getTargetStoragesList() {
        return new ListModelList<StorageElement>(this.targetStoragesList);
    }

    /**
     * Returned as is, so the view's bindings edit this very object, and submit later stores the
     * same object in the jobs map.
     */
    public JobSubmission getSubmission() {
        return submission;
    }

    /*
     * Commands
     */

    @Init
    public void init(@ExecutionArgParam("jobid") String jobId, @ExecutionArgParam("compss") boolean compss) throws URISyntaxException {
        // The chosen language string is mapped back in genCOMPSsJobDefinition by comparing it with
        // "JAVA", "C" and "PYTHON".
        this.languages = new ArrayList<String>();
        this.languages.add(COMPSsJobGenerator.Language.JAVA.toString());
        this.languages.add(COMPSsJobGenerator.Language.C.toString());
        this.languages.add(COMPSsJobGenerator.Language.PYTHON.toString());

        // Must be set before the steps below: the storage and application queries, the upload
        // folder and the owner of rebuilt storages all read this field.
        username = AuthenticationService.getUserCredential().getUsername();

        // With a job id the form is prefilled from an earlier job and the compss argument is
        // ignored; the flag then comes from that job.
        if (jobId != null) {

            // A job submitted through this JVM is found in the static map; any other job is
            // rebuilt from the JobManager job store.
            if (jobs.get(jobId) != null) {
                submission = new JobSubmission(jobs.get(jobId));
            } else {
                // Get BES job definition from job id
                submission = getJobSubmissionFromJobInstance(jobId);
            }

        } else {
            submission = new JobSubmission();
            submission.setCompss(compss);
        }

        // Runs after submission is set because populateApplications reads submission.isCompss() to
        // choose which applications to list.
        populateStorages();
        populateApplications();

    }

    @Command
    @NotifyChange({ "submission" })
    public void selectedAppChange() {
        // Overwrites the resource fields with the selected application's defaults, discarding
        // values typed earlier in the Advanced tab. It runs once the view has set the application
        // on the submission, and disk size and memory are narrowed to float.
        Application app = submission.getApplication();
        submission.setDiskSize((float) app.getDiskSize());
        submission.setCores(app.getCores());
        submission.setMemory((float) app.getMemory());
        submission.setWall(app.getWall());
        submission.setMinVM(app.getMinVM());
        submission.setMaxVM(app.getMaxVM());
    }

    @Command
    @NotifyChange({ "submission", "applications" })
    public void reloadApplications() {
        // Re-queries with the submission's current COMPSs flag, so the list only holds
        // applications of the same job type.
        populateApplications();
    }

    @Command
    @NotifyChange({ "submission", "sourceStoragesList", "targetStoragesList" })
    public void reloadStorages() {
        // Only the lists are replaced; data stages that already hold a StorageElement keep it even
        // if it no longer appears in a list.
        populateStorages();
    }

	@Command
	public void saveFile(@BindingParam("storage") final DataStage ds) {

		// Taken before the dialog opens; indexOf matches by equals, and the callback below needs
		// this position to find the entry.
		fileUploadTargetIndex = this.submission.getStageIns().indexOf(ds);

		// Opens the browser's file picker; the listener runs later, when the upload event arrives,
		// so every check and write happens inside it.
		Fileupload.get(new EventListener<UploadEvent>() {

			@Override
			public void onEvent(UploadEvent event) {

				// The checks run in order: media present, target index set, shared disk
				// configured, folder created, file written. Each failure logs, possibly alerts,
				// and returns without touching the submission.
				logger.debug("Uploading file to server...");

				// Manage UploadEvent
				Media media = event.getMedia();
				// Check if a file was uploaded
				if (media == null) {
					logger.warn(UPLOAD_FILE_EMPTY);
					Clients.alert(UPLOAD_FILE_EMPTY);
					return;
				}
				// Check if the target DataStage is set
				if (fileUploadTargetIndex == -1) {
					logger.error("DataStage target for upload not specified");
					return;
				}
				// Uploads require a shared disk path
				String sharedPath = ConfigManager.getConfigManager().SHAREDDISK_PATH;
				// Without a configured shared disk path there is nowhere to put uploads, so the
				// feature is off.
				if (sharedPath == null || sharedPath.isEmpty()) {
					logger.error(UPLOAD_DISABLED_MSG);
					Clients.alert(UPLOAD_DISABLED_MSG);
					return;
				}

				// Remove last "/" from sharedPath
				if (sharedPath.endsWith(File.separator)) {
					// Only one trailing separator is removed; e.g. "/data/" becomes "/data",
					// giving the folder "/data" + UPLOAD_FILES_PATH + "/" + username with no
					// doubled separator.
					sharedPath = sharedPath.substring(0, sharedPath.length() - 1);
				}

				// Determine target file and folder paths
				String uploadFolderPath = sharedPath + ConfigManager.getConfigManager().UPLOAD_FILES_PATH + File.separator + username; // General user
																																	// destination file
																																	// folder
				String uploadFilePath = (new File(uploadFolderPath + File.separator + FilenameUtils.getName(media.getName()))).getAbsolutePath();

				logger.debug("- Media file name: " + media.getName());
				logger.debug("- Target folder path: " + uploadFolderPath);
				logger.debug("- Target file path: " + uploadFilePath);
				logger.debug("- Modified DS index: " + fileUploadTargetIndex);

				// Create folder if not exists
				File baseDir = null;
				// mkdirs also creates missing parents; only a thrown exception leads to the alert
				// here.
				try {
					baseDir = new File(uploadFolderPath);
					if (!baseDir.exists()) {
						baseDir.mkdirs();
					}
				} catch (Exception e) {
					logger.error(BASE_DIR_CREATION_MSG);
					Clients.alert(BASE_DIR_CREATION_MSG);
					return;
				}

				// Binary uploads refuse to replace an existing file, while text uploads go through
				// a FileWriter and overwrite it.
				if (media.isBinary()) {

					// Check if target file exists (binary)
					File dest = null;
					try {
						dest = new File(uploadFilePath);
						if (dest.exists()) {
							// Thrown only to reach the catch below, which reports that the file
							// already exists.
							throw new Exception();
						}
					} catch (Exception e) {
						logger.warn(FILE_EXISTS_MSG);
						Clients.alert(FILE_EXISTS_MSG);
						return;

					}
					// Copy file (binary)
					try {
						// Writes the media's byte stream into dest; any failure leaves the
						// stage-in unchanged.
						Files.copy(dest, media.getStreamData());
					} catch (Exception e) {
						logger.warn(FILE_COPY_MSG);
						Clients.alert(FILE_COPY_MSG);
						return;
					}

				} else {

					// Overwrite file (non-binary)
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(uploadFilePath))) {
						Files.copy(writer, media.getReaderData());
					} catch (Exception e) {
						logger.warn(FILE_COPY_MSG);
						Clients.alert(FILE_COPY_MSG);
						return;
					}

				}

				// Set path inside DataStage (source)
				submission.getStageIns().get(fileUploadTargetIndex).setSourcePath(uploadFilePath);

				// Set target storage in DataStage to shared disk (local fileSystem)
				for (StorageElement se : targetStoragesList) {
					// The first target storage whose info equals "Shared Disk" is used; if none
					// matches, the entry keeps its earlier target storage.
					if (se.getInfo().equals("Shared Disk")) {
						submission.getStageIns().get(fileUploadTargetIndex).setTargetStorage(se);
						break;
					}
				}

				// Set target path (same as source path)
				submission.getStageIns().get(fileUploadTargetIndex).setTargetPath(uploadFilePath);

				// Cleared only on success, so a later upload event without a fresh saveFile stops
				// at the index check.
				fileUploadTargetIndex = -1;

				logger.info("Upload File SUCCESS: " + uploadFilePath);

				// Notify update in the view
				BindUtils.postNotifyChange(null, null, SubmissionVM.this, "submission");

			}
		});
	}

    @Command
    @NotifyChange({ "submission", "applications" })
    public void manageApplications(@ContextParam(ContextType.VIEW) Component view) {
        // The page is created as a child of this view with no arguments and shown modally; the
        // lists here are refreshed through reloadApplications.
        Window modal = (Window) Executions.createComponents("/zul/applications.zul", view, null);
        modal.setHeight("50%");
        modal.setWidth("70%");
        modal.setClosable(true);
        modal.setSizable(true);
        modal.setBorder("normal");
        modal.setTitle("Application Management");
        modal.doModal();
    }

    @Command
    @NotifyChange({ "submission", "sourceStoragesList" })
    public void manageStorage(@ContextParam(ContextType.VIEW) Component view) {
        // Same pattern as manageApplications, but only sourceStoragesList is named for refresh;
        // reloadStorages refreshes both lists.
        Window modal = (Window) Executions.createComponents("/zul/storage.zul", view, null);
        modal.setHeight("60%");
        modal.setWidth("40%");
        modal.setClosable(true);
        modal.setSizable(true);
        modal.setBorder("normal");
        modal.setTitle("Storage Management");
        modal.doModal();
    }

    @Command
    @NotifyChange({ "submission" })
    public void removeStageOut(@BindingParam("sout") DataStage sout) {
        // Removal is by equals on the DataStage bound to the clicked row.
        submission.removeStageOut(sout);
    }

    @Command
    @NotifyChange({ "submission" })
    public void addStageIn() {
        // The new entry is empty, and validateForm rejects it until a source storage, source path
        // and target storage are set.
        DataStage sin = new DataStage();
        submission.addStageIn(sin);
    }

    @Command
    @NotifyChange({ "submission" })
    public void removeStageIn(@BindingParam("sin") DataStage sin) {
        submission.removeStageIn(sin);
    }

    @Command
    @NotifyChange({ "submission" })
    public void addStageOut() {
        DataStage sout = new DataStage();
        submission.addStageOut(sout);
    }

    @Command
    public void submit(@ContextParam(ContextType.VIEW) Component view) throws URISyntaxException {
        // An empty string means the form passed. validateForm may already have dropped stage-ins
        // from the submission before generation starts.
        String msg = validateForm();

        if (msg.isEmpty()) {
            try {
                JobDefinitionType jdt = genJobDefinition();
                String id = submitJob(jdt);
                // The submission is stored under the id JobManager returned, so opening the form
                // later with that job id restores this state instead of rebuilding it from the job
                // store.
                jobs.put(id, submission);
                Messagebox.show("Job " + id + " has been created.", "Success", Messagebox.OK,
                        "z-messagebox-icon z-messagebox-information");
                // The parent component must carry a "binder" attribute for the job list to reload
                // and this view to close; without it the view stays open after a successful
                // submit.
                Binder bind = (Binder) view.getParent().getAttribute("binder");
                if (bind != null) {
                    bind.postCommand("reloadJobs", null);
                    view.detach();
                }
            } catch (MalformedURLException e) {
                logger.error("Malformed URL when submitting a job.", e);
                throw new RuntimeException(e);
            }
        } else {
            Clients.alert(msg);
        }

    }

    /*
     * Private methods
     */

    private String validateForm() {
        // Returns the first failing check as a message, so the user sees one problem at a time.
        // The COMPSs VM bounds are checked only when every resource field is positive; e.g. minVM
        // 2 and maxVM 1 gives the "greater or equal than minimum" message.
        if (submission.getApplication() == null) {
            return "Select an application.";
        } else if (submission.getDiskSize() <= 0) {
            return "A positive disk size is required (Advanced tab).";
        } else if (submission.getCores() <= 0) {
            return "The number of cores is required (Advanced tab).";
        } else if (submission.getMemory() <= 0) {
            return "The memory is required (Advanced tab).";
        } else if (submission.getWall() <= 0) {
            return "A wall clock time is required (Advanced tab).";
        } else if (submission.isCompss()) {
            if (submission.getMinVM() < 0) {
                return "Minimum number of VMs must be greater or equal than zero.";
            } else if (submission.getMaxVM() <= 0) {
                return "Maximum number of VMs must be greater than zero.";
            } else if (submission.getMinVM() > submission.getMaxVM()) {
                return "Maximum number of VMs must be greater or equal than minimum.";
            }
        }

        // Only non-optional arguments need a value; optional ones left empty are skipped when the
        // arguments are generated.
        for (Argument arg : submission.getApplication().getArgs()) {
            if (!arg.isOptional()) {
                if (arg.getValue() == null || arg.getValue().isEmpty()) {
                    return "A value for argument '" + arg.getName() + "' must be specified.";
                }
            }
        }

        /**
         * Validate StageIns.
         */
        for (DataStage sin : submission.getStageIns()) {
            // Runs before the filtering below, so a stage-in with a "Local" source still needs a
            // source path and a target storage to pass.
            if (sin.getSourceStorage() == null) {
                return "Missing source storage for input file.";
            } else if (sin.getSourcePath() == null || sin.getSourcePath().isEmpty()) {
                return "Missing source path for input file.";
            } else if (sin.getTargetStorage() == null) {
                return "Missing target storage for input file.";
            }
        }

        /**
         * Filter out inputs with a local source storage (uploaded files are already in the shared disk).
         */
        LinkedList<DataStage> filtered_sin = new LinkedList<DataStage>();
        // Rewrites the submission itself: stage-ins whose source storage info is "Local" are
        // removed even if a later check fails, and the next call sees the shorter list. E.g. three
        // stage-ins with one "Local" leave two. The loop walks a copy, and getSourceStorage is
        // non-null here because the loop above has passed.
        for (DataStage sin : new LinkedList<DataStage>(submission.getStageIns())) {
            if (!sin.getSourceStorage().getInfo().equals("Local")) {
                filtered_sin.add(sin);
            }
        }
        submission.setStageIns(filtered_sin);

        /**
         * Validate StageOuts.
         */

        for (DataStage sout : submission.getStageOuts()) {
            // Stage-outs must name both sides, and a "Local" target is refused.
            if (sout.getSourceStorage() == null) {
                return "Missing source storage for output file.";
            } else if (sout.getSourcePath() == null || sout.getSourcePath().isEmpty()) {
                return "Missing source path for output file.";
            } else if (sout.getTargetStorage() == null) {
                return "Missing target storage for input file.";
            } else if (sout.getTargetStorage().getInfo().equals("Local")) {
            	return "Sorry, transfer FILES FROM cloud directly to LOCAL is not supported yet";
            }
        }

        // Log checks apply only when a log target storage is chosen; a non-empty endpoint then
        // also needs a target folder, because the log URL is built from both.
        if (submission.getLogs().getTargetStorage() != null) {
            if ((!submission.getLogs().getTargetStorage().getEndpoint().isEmpty()) && (submission.getLogs().getTargetPath() == null || submission.getLogs().getTargetPath().isEmpty())){
                return "Missing target folder for log files";
            }
            
            else if (submission.getLogs().getTargetStorage().getInfo().equals("Local")) {
            	return "Sorry, transfer LOGS FROM cloud directly to LOCAL is not supported yet";
            }
        }

        // Reaching here means every check passed.
        return "";
    }

    /**
     * The marshalled definition is printed to standard output for inspection only; a JAXB failure
     * is logged and the job is still started. The job is started for the current credential's
     * user, and the id that JobManager returns is passed back to submit.
     */
    private static String submitJob(JobDefinitionType jdt) {

        // Print the JDT object
        ObjectFactory of = new ObjectFactory();
        try {
            JAXBContext jbc = JAXBContext.newInstance(JobDefinitionType.class);
            Marshaller m = jbc.createMarshaller();
            m.marshal(of.createJobDefinition(jdt), System.out);
        } catch (JAXBException e) {
            logger.error(e);
        }

        // Submit the created job
        String user = AuthenticationService.getUserCredential().getUsername();
        logger.info(" ");
        logger.info("User " + user + " is creating an activity:");
        logger.info(" ");
        JobManager jobManager = JobManager.getJobManager();
        return jobManager.startJob(user, jdt);

    }

    private void populateStorages() {
        // Admins see every storage, other users only those queried for their username; false fills
        // the source list and true the target list.
        if (AuthenticationService.getUserCredential().isAdmin()) {
            sourceStoragesList = new ListModelList<StorageElement>(DBController.getStoragesList(false));
        } else {
            sourceStoragesList = new ListModelList<StorageElement>(DBController.getStoragesList(username, false));
        }
        if (AuthenticationService.getUserCredential().isAdmin()) {
            targetStoragesList = new ListModelList<StorageElement>(DBController.getStoragesList(true));
        } else {
            targetStoragesList = new ListModelList<StorageElement>(DBController.getStoragesList(username, true));
        }
    }

    private void populateApplications() {
        if (AuthenticationService.getUserCredential().isAdmin()) {
            // Admins get every application of the current job type, others the user-specific query
            // for username of the same type.
            applications = new ListModelList<Application>(DBController.getApplicationList(submission.isCompss()));
        } else {
            applications = new ListModelList<Application>(DBController.getApplicationListInclPublic(username, submission.isCompss()));
        }
    }

    /**
     * Generates the BES JobDefinition from the currently configured job.
     * 
     * @return BES object
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    private JobDefinitionType genJobDefinition() throws MalformedURLException, URISyntaxException {
        // The COMPSs flag set at init or copied from an earlier job decides which generator builds
        // the definition.
        if (submission.isCompss()) {
            return genCOMPSsJobDefinition();
        } else {
            return genSingleJobDefinition();
        }
    }

    private JobDefinitionType genCOMPSsJobDefinition() throws MalformedURLException {
        //create job description generator
        COMPSsJobGenerator jobgen = new COMPSsJobGenerator();

        Application application = submission.getApplication();

        // An application with a location whose endpoint is non-empty is fetched remotely by full
        // path and credentials; otherwise it is referenced only by name.
        if (application.getLocation() != null && !application.getLocation().getEndpoint().isEmpty()) {
            //download from remote
            jobgen.createApplication(application.getFullPath(), application.getLocation().getUser(), application.getLocation().getPassword());
        } else {
            //create from vm
            jobgen.createApplication(application.getName());
        }
        //description info
        if (submission.getJobName() == null) {
            // The default is written back into the submission, so it is kept in the jobs map after
            // submit.
            submission.setJobName(submission.getApplication().getName());
        }
        jobgen.createJobIdentification(submission.getJobName(), application.getDescription());
        jobgen.setExecutable(application.getExecutable());
        //vm parameters
        jobgen.setVMInfo(application.getImage(), submission.getDiskSize());
        jobgen.setVMCores(submission.getCores());
        jobgen.setVMMemory(submission.getMemory());
        // VM counts, tracing, classpath and language exist only in this COMPSs path, not in
        // genSingleJobDefinition.
        jobgen.setMinVMs(submission.getMinVM());
        jobgen.setMaxVMs(submission.getMaxVM());
        jobgen.setWallClockTime(submission.getWall());

        if (submission.isTracing()) {
            jobgen.setTracing();
        }
        if (submission.getClasspath() != null) {
            jobgen.setClasspath(submission.getClasspath());
        }
        if (submission.getLanguage() != null) {
            // The match is exact; null or any other string sets no language on the generator.
            if (submission.getLanguage().equals("JAVA")) {
                jobgen.setLanguage(COMPSsJobGenerator.Language.JAVA);
            } else if (submission.getLanguage().equals("C")) {
                jobgen.setLanguage(COMPSsJobGenerator.Language.C);
            } else if (submission.getLanguage().equals("PYTHON")) {
                jobgen.setLanguage(COMPSsJobGenerator.Language.PYTHON);
            }
        }

        //input staging
        for (DataStage ds : submission.getStageIns()) {
            String sourceEndpoint = ds.getSourceStorage().getEndpoint();
            // Remove last "/" from sourceEndpoint
            if (sourceEndpoint.endsWith(File.separator)) {
                sourceEndpoint = sourceEndpoint.substring(0, sourceEndpoint.length() - 1);
            }

            String sourcePath = ds.getSourcePath();
            // Paths are joined with File.separator, which is "/" on Unix; validateForm has already
            // ensured the source path is non-empty.
            if (sourcePath.isEmpty() == false && sourcePath.startsWith(File.separator) == false) {
                sourcePath = File.separator + sourcePath;
            }
            URL source = new URL(sourceEndpoint + sourcePath);
            String fileName = FilenameUtils.getName(ds.getSourcePath());
            
            // The target endpoint may be empty, as for stage-ins rebuilt from an earlier job; the
            // target path then stands alone, e.g. "/scratch/in.txt".
            String targetEndpoint = ds.getTargetStorage().getEndpoint();
            // Remove last "/" from targetEndpoint
            if (targetEndpoint.endsWith(File.separator)) {
                targetEndpoint = targetEndpoint.substring(0, targetEndpoint.length() - 1);
            }
            String targetPath = ds.getTargetPath();
            if (targetPath != null && targetPath.isEmpty() == false && targetPath.startsWith(File.separator) == false) {
                targetPath = File.separator + targetPath;
            }
            String target = null;
            
            // A source path ending with a separator denotes a folder
            if (sourcePath.endsWith(File.separator)) {
                // Folder case: e.g. "data/set/" gives getPathNoEndSeparator "data/set", name "set"
                // and fileName "set/". The target is then "/scratch/set/" with endpoint "/scratch"
                // and no target path, or "/scratch/out/" with target path "out".
                fileName = FilenameUtils.getName(FilenameUtils.getPathNoEndSeparator(ds.getSourcePath())) + File.separator;
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new File(targetEndpoint + targetPath).getAbsolutePath() + File.separator;

                } else {
                    target = new File(targetEndpoint + File.separator + fileName).getAbsolutePath() + File.separator;
                }
            } else {
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new File(targetEndpoint + targetPath).getAbsolutePath();
                } else {
                    // E.g. endpoint "/scratch" and no target path give "/scratch/in.txt";
                    // getAbsolutePath resolves a relative endpoint against the working directory.
                    target = new File(targetEndpoint + File.separator + fileName).getAbsolutePath();
                }      
            }
            
            logger.debug("SOURCE: " + source);
            logger.debug("TARGET: " + target);
            
            // Stage-ins use the source storage's credentials, since the remote side is the source.
            jobgen.createStageIn(fileName, source, target, ds.getSourceStorage().getUser(), ds.getSourceStorage().getPassword());
        }
        //output staging
        for (DataStage ds : submission.getStageOuts()) {
            /** SOURCE */

            String sourceEndpoint = ds.getSourceStorage().getEndpoint();
            // Remove last "/" from sourceEndpoint
            if (sourceEndpoint.endsWith(File.separator)) {
                sourceEndpoint = sourceEndpoint.substring(0, sourceEndpoint.length() - 1);
            }

            String sourcePath = ds.getSourcePath();
            if (sourcePath.isEmpty() == false && sourcePath.startsWith(File.separator) == false) {
                sourcePath = File.separator + sourcePath;
            }
            // Reversed from stage-ins: the source is a local absolute path and the target a URL.
            // E.g. endpoint "/work" and path "out/res.txt" give "/work/out/res.txt" and fileName
            // "res.txt".
            String source = (new File(sourceEndpoint + sourcePath)).getAbsolutePath();
            String fileName = FilenameUtils.getName(source);

            /** TARGET */
            String targetEndpoint = ds.getTargetStorage().getEndpoint();
            // Remove last "/" from targetEndpoint
            if (targetEndpoint.endsWith(File.separator)) {
                targetEndpoint = targetEndpoint.substring(0, targetEndpoint.length() - 1);
            }

            String targetPath = ds.getTargetPath();
            if (targetPath != null && targetPath.isEmpty() == false && targetPath.startsWith(File.separator) == false) {
                targetPath = File.separator + targetPath;
            }

            URL target = null;

            // A source path ending with a separator denotes a folder
            if (sourcePath.endsWith(File.separator)) {
                source = source + File.separator;
                fileName = FilenameUtils.getName(FilenameUtils.getPathNoEndSeparator(source)) + File.separator;
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new URL(targetEndpoint + targetPath + File.separator);
                } else {
                    target = new URL(targetEndpoint + File.separator + fileName);
                }
            } else {
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new URL(targetEndpoint + targetPath);
                } else {
                    target = new URL(targetEndpoint + File.separator + fileName);
                }
            }

            logger.debug("SOURCE: " + source);
            logger.debug("TARGET: " + target);

            // Stage-outs use the target storage's credentials and pass the entry's update flag in
            // both variants.
            if (ds.isZipped()) {
                jobgen.createZippedStageOut(fileName, source, target, ds.getTargetStorage().getUser(), ds.getTargetStorage().getPassword(),
                        ds.getUpdate());
            } else {
                jobgen.createStageOut(fileName, source, target, ds.getTargetStorage().getUser(), ds.getTargetStorage().getPassword(), ds.getUpdate());
            }
        }
        //arguments
        for (Argument arg : application.getArgs()) {
            // Arguments come from the selected application, in its order; empty values are
            // skipped, and a prefix is joined with one space, e.g. prefix "-n" and value "4" give
            // "-n 4".
            if (arg.getValue() != null && !arg.getValue().isEmpty()) {
                if (arg.getPrefix() != null && !arg.getPrefix().isEmpty()) {
                    jobgen.createArgument(arg.getPrefix() + " " + arg.getValue());
                } else {
                    jobgen.createArgument(arg.getValue());
                }
            }
        }
        //logs
        StorageElement logsStorage = submission.getLogs().getTargetStorage();
        // No logs staging when no storage is selected
        if (logsStorage != null && (!logsStorage.getEndpoint().isEmpty())) {
            URL logsUrl = new URL(logsStorage.getEndpoint() + File.separator + submission.getLogs().getTargetPath() + File.separator);
            jobgen.createLogs(logsUrl, logsStorage.getUser(), logsStorage.getPassword());
        }
        //generate description
        jobgen.generateJobDescription();
        return jobgen.getJobDefinition();
    }

    /**
     * Follows genCOMPSsJobDefinition step for step with a SingleJobGenerator, but sets no VM
     * counts, tracing, classpath or language. Its path rules and examples apply here too, so a
     * change to staging in one method must be made in the other to keep both job types consistent.
     */
    private JobDefinitionType genSingleJobDefinition() throws MalformedURLException, URISyntaxException {
        //create job description generator
        SingleJobGenerator jobgen = new SingleJobGenerator();
        Application application = submission.getApplication();
        if (application.getLocation() != null && !application.getLocation().getEndpoint().isEmpty()) {
            //download from remote
            jobgen.createApplication(application.getFullPath(), application.getLocation().getUser(), application.getLocation().getPassword());
        } else {
            //create from vm
            jobgen.createApplication(application.getName());
        }
        //description info
        if (submission.getJobName() == null) {
            submission.setJobName(submission.getApplication().getName());
        }
        jobgen.createJobIdentification(submission.getJobName(), application.getDescription());
        jobgen.setExecutable(application.getExecutable());
        //vm parameters
        jobgen.setVMInfo(application.getImage(), submission.getDiskSize());
        jobgen.setVMCores(submission.getCores());
        jobgen.setVMMemory(submission.getMemory());
        jobgen.setWallClockTime(submission.getWall());

        for (DataStage ds : submission.getStageIns()) {
            /** SOURCE */

            String sourceEndpoint = ds.getSourceStorage().getEndpoint();
            // Remove last "/" from sourceEndpoint
            if (sourceEndpoint.endsWith(File.separator)) {
                sourceEndpoint = sourceEndpoint.substring(0, sourceEndpoint.length() - 1);
            }

            String sourcePath = ds.getSourcePath();
            if (sourcePath.isEmpty() == false && sourcePath.startsWith(File.separator) == false) {
                sourcePath = File.separator + sourcePath;
            }
            // As in the COMPSs path, the stage-in source is a URL and the target a local absolute
            // path.
            URL source = new URL(sourceEndpoint + sourcePath);
            String fileName = FilenameUtils.getName(ds.getSourcePath());

            /** TARGET */

            String targetEndpoint = ds.getTargetStorage().getEndpoint();
            // Remove last "/" from targetEndpoint
            if (targetEndpoint.endsWith(File.separator)) {
                targetEndpoint = targetEndpoint.substring(0, targetEndpoint.length() - 1);
            }

            String targetPath = ds.getTargetPath();
            if (targetPath != null && targetPath.isEmpty() == false && targetPath.startsWith(File.separator) == false) {
                targetPath = File.separator + targetPath;
            }

            String target = null;

            // A source path ending with a separator denotes a folder
            if (sourcePath.endsWith(File.separator)) {
                fileName = FilenameUtils.getName(FilenameUtils.getPathNoEndSeparator(ds.getSourcePath())) + File.separator;
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new File(targetEndpoint + targetPath).getAbsolutePath() + File.separator;
                } else {
                    target = new File(targetEndpoint + File.separator + fileName).getAbsolutePath() + File.separator;
                }
            } else {
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new File(targetEndpoint + targetPath).getAbsolutePath();
                } else {
                    target = new File(targetEndpoint + File.separator + fileName).getAbsolutePath();
                }
            }

            logger.debug("SOURCE: " + source);
            logger.debug("TARGET: " + target);

            jobgen.createStageIn(fileName, source, target, ds.getSourceStorage().getUser(), ds.getSourceStorage().getPassword());
        }

        //output staging
        for (DataStage ds : submission.getStageOuts()) {
            /** SOURCE */

            String sourceEndpoint = ds.getSourceStorage().getEndpoint();
            // Remove last "/" from sourceEndpoint
            if (sourceEndpoint.endsWith(File.separator)) {
                sourceEndpoint = sourceEndpoint.substring(0, sourceEndpoint.length() - 1);
            }

            String sourcePath = ds.getSourcePath();
            if (sourcePath.isEmpty() == false && sourcePath.startsWith(File.separator) == false) {
                sourcePath = File.separator + sourcePath;
            }
            // As in the COMPSs path, the stage-out source is a local absolute path and the target
            // a URL.
            String source = (new File(sourceEndpoint + sourcePath)).getAbsolutePath();
            String fileName = FilenameUtils.getName(source);

            /** TARGET */
            String targetEndpoint = ds.getTargetStorage().getEndpoint();
            // Remove last "/" from targetEndpoint
            if (targetEndpoint.endsWith(File.separator)) {
                targetEndpoint = targetEndpoint.substring(0, targetEndpoint.length() - 1);
            }
            String targetPath = ds.getTargetPath();
            if (targetPath != null && targetPath.isEmpty() == false && targetPath.startsWith(File.separator) == false) {
                targetPath = File.separator + targetPath;
            }

            URL target = null;

            // A source path ending with a separator denotes a folder
            if (sourcePath.endsWith(File.separator)) {
                source = source + File.separator;
                fileName = FilenameUtils.getName(FilenameUtils.getPathNoEndSeparator(source)) + File.separator;
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new URL(targetEndpoint + targetPath + File.separator);
                } else {
                    target = new URL(targetEndpoint + File.separator + fileName);
                }
            } else {
                if (targetPath != null && targetPath.isEmpty() == false) {
                    target = new URL(targetEndpoint + targetPath);
                } else {
                    target = new URL(targetEndpoint + File.separator + fileName);
                }
            }

            logger.debug("SOURCE: " + source);
            logger.debug("TARGET: " + target);

            if (ds.isZipped()) {
                jobgen.createZippedStageOut(fileName, source, target, ds.getTargetStorage().getUser(), ds.getTargetStorage().getPassword(),
                        ds.getUpdate());
            } else {
                jobgen.createStageOut(fileName, source, target, ds.getTargetStorage().getUser(), ds.getTargetStorage().getPassword(), ds.getUpdate());
            }
        }

        //arguments
        for (Argument arg : application.getArgs()) {
            if (arg.getValue() != null && !arg.getValue().isEmpty()) {
                if (arg.getPrefix() != null && !arg.getPrefix().isEmpty()) {
                    jobgen.createArgument(arg.getPrefix() + " " + arg.getValue());
                } else {
                    jobgen.createArgument(arg.getValue());
                }
            }
        }
        //logs
        StorageElement logsStorage = submission.getLogs().getTargetStorage();
        // No logs staging when no storage is selected
        if (logsStorage != null && (!logsStorage.getEndpoint().isEmpty())) {
            // Log staging is added only when a log storage with a non-empty endpoint was chosen.
            URL logsUrl = new URL(logsStorage.getEndpoint() + File.separator + submission.getLogs().getTargetPath() + File.separator);
            jobgen.createLogs(logsUrl, logsStorage.getUser(), logsStorage.getPassword());
        }

        //generate description
        jobgen.generateJobDescription();
        return jobgen.getJobDefinition();
    }

    private JobSubmission getJobSubmissionFromJobInstance(String jobId) throws URISyntaxException {

        // This local submission shadows the field; the username field still supplies the owner of
        // the storages rebuilt below.
        JobSubmission submission = new JobSubmission();

        // Look for the job object by job id
        JobInstance job = JobManager.getJobManager().getJobStore().get(jobId);

        // Application name is the name plus ".tar.gz", we need to remove
        // it in the look up
        String appName = job.getAppName();
        // The stored name carries a ".tar.gz" suffix of seven characters; e.g. "app.tar.gz"
        // becomes "app", which is then looked up in the database.
        if (appName.endsWith(".tar.gz")) {
            appName = job.getAppName().substring(0, job.getAppName().length() - 7);
        }

        // Set application in job instance for the look up
        submission.setApplication(DBController.getApplication(appName));

        // Set job name or identification
        submission.setJobName(job.getJsdl().getJobDescription().getJobIdentification().getJobName());

        // Resource values come from the job instance, not from the application defaults; memory
        // and disk size are narrowed to float.
        submission.setMinVM(job.getMinNumOfVMs());
        submission.setMaxVM(job.getMaxNumOfVMs());
        submission.setCores(job.getVMCores());
        submission.setMemory(job.getVMMemory().floatValue());
        submission.setDiskSize(job.getDiskSize().floatValue());
        submission.setWall(job.getWallClockLimit());

        // Boolean.parseBoolean yields true only for "true", ignoring case; without the attribute,
        // tracing stays as constructed.
        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing")) != null) {
            submission.setTracing(Boolean.parseBoolean(job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("Tracing"))));
        }

        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("lang")) != null) {
            String lang = job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("lang"));
            // Upper-cased so that e.g. "java" becomes "JAVA", matching the language list and the
            // generator mapping.
            submission.setLanguage(lang.toUpperCase());
        }

        if (job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("classpath")) != null) {
            submission.setClasspath(job.getJsdl().getJobDescription().getApplication().getOtherAttributes().get(new QName("classpath")));
        }

        // Only a COMPSsJobInstance sets the flag; for other jobs it stays as constructed.
        if (job instanceof COMPSsJobInstance) {
            submission.setCompss(true);
        }

        // Set source and target storage, source and target paths
        for (DataStagingType ds : job.getDataStaging()) {

            // Update and Zipped default to false when the attribute is absent. An entry with no
            // Direction attribute is never added; "in" makes a stage-in and any other value a
            // stage-out or log entry.
            DataStage submissionDS = new DataStage();

            if (ds.getOtherAttributes().get(new QName("Update")) != null) {
                boolean update = Boolean.parseBoolean(ds.getOtherAttributes().get(new QName("Update")));
                submissionDS.setUpdate(update);
            } else {
                submissionDS.setUpdate(false);
            }

            if (ds.getOtherAttributes().get(new QName("Zipped")) != null) {
                boolean zipped = Boolean.parseBoolean(ds.getOtherAttributes().get(new QName("Zipped")));
                submissionDS.setZipped(zipped);
            } else {
                submissionDS.setZipped(false);
            }
            // Look for whether the file is an input or output, based on
            // the Direction attribute
            String direction = ds.getOtherAttributes().get(new QName("Direction"));

            if (direction != null) {

                if (direction.equals("in")) {

                    URI uri = new URI(ds.getSource().getURI());
                    StorageElement sourceStorage = new StorageElement();
                    sourceStorage.setOwner(username);

                    if (uri.getHost() == null) {
                        sourceStorage.setEndpoint(uri.getScheme() + "://");
                    } else {
                        sourceStorage.setEndpoint(uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
                    }

                    String userInfo = uri.getUserInfo();

                    if (userInfo == null) {
                        sourceStorage.setUser("");
                        sourceStorage.setPassword("");
                    } else {
                        // userInfo is split at its first colon, so "u:p:q" gives user "u" and
                        // password "p:q".
                        sourceStorage.setUser(userInfo.substring(0, userInfo.indexOf(':')));
                        sourceStorage.setPassword(userInfo.substring(userInfo.indexOf(':') + 1));
                    }

                    sourceStorage.setTarget(false);
                    sourceStorage.generateInfo();

                    submissionDS.setSourceStorage(sourceStorage);

                    submissionDS.setSourcePath(new URI(ds.getSource().getURI()).getPath().toString());

                    // The local side is a placeholder whose string arguments here are empty, so
                    // the later target is built from the target path alone.
                    StorageElement targetStorage = new StorageElement("", "", "", true, username);

                    submissionDS.setTargetStorage(targetStorage);

                    submissionDS.setTargetPath(new URI(ds.getTarget().getURI()).getPath().toString());

                    submission.addStageIn(submissionDS);

                } else {

                    // For outputs the roles swap: the local source is the placeholder and the
                    // remote target is rebuilt from the URI.
                    StorageElement sourceStorage = new StorageElement("", "", "", true, username);
                    submissionDS.setSourceStorage(sourceStorage);

                    submissionDS.setSourcePath(new URI(ds.getSource().getURI()).getPath().toString());

                    URI uri = new URI(ds.getTarget().getURI());
                    StorageElement targetStorage = new StorageElement();

                    targetStorage.setOwner(username);

                    if (uri.getHost() == null) {
                        targetStorage.setEndpoint(uri.getScheme() + "://");
                    } else {
                        targetStorage.setEndpoint(uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
                    }

                    String userInfo = uri.getUserInfo();

                    if (userInfo == null) {
                        targetStorage.setUser("");
                        targetStorage.setPassword("");
                    } else {
                        targetStorage.setUser(userInfo.substring(0, userInfo.indexOf(':')));
                        targetStorage.setPassword(userInfo.substring(userInfo.indexOf(':') + 1));
                    }

                    targetStorage.setTarget(false);
                    targetStorage.generateInfo();
                    submissionDS.setTargetStorage(targetStorage);

                    submissionDS.setTargetPath(new URI(ds.getTarget().getURI()).getPath().toString());

                    // A Syslog attribute makes the entry the submission's logs rather than a
                    // stage-out; if several carry it, the last one read wins.
                    if (ds.getOtherAttributes().get(new QName("Syslog")) != null) {
                        submission.setLogs(submissionDS);
                    } else {
                        submission.addStageOut(submissionDS);
                    }
                }
            }
        }

        // The returned submission has COMPSs fields, data stages and logs filled only as far as
        // the job's attributes allow.
        return submission;
    }

}
