package cern.accsoft.commons.util.proc;

/**
 * No OS portable access to useful process parameters from the OS.
 * <p>
 * Place-holder for other OS-es.
 *
 */
class ProcOsUtilsUnsupported implements ProcOsUtils {

    @Override
    public String findJnlpUrl() {
        return MISSING_RESULT;
    }

    @Override
    public String findUserName() {
        return MISSING_RESULT;
    }

    @Override
    public String findProcessName() {
        // Unlike the other methods here, this never returns MISSING_RESULT. It names the OS
        // instead.
        return "unsupported OS " + System.getProperty("os.name");
    }

    @Override
    public Integer findPid() {
        return null;
    }

    @Override
    public boolean isJavaExecutable(final String osProcessName) {
        return false;
    }

}
