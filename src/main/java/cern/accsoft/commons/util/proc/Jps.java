package cern.accsoft.commons.util.proc;

/**
 * API to access some information from the executing jvm (in a OS independent way).
 * 
 *
 * @see JpsImpl
 */
interface Jps {

    /**
     * Get the main class name
     * 
     * @param localVmPid the pid
     * @return the main class name
     */
    String findMainClassName(int localVmPid);

}
