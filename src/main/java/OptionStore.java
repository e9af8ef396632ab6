public final class OptionStore {
    public static byte defaultFlag = 0;

    /**
     * Success proves the store opened with its record; the record file is closed again.
     */
    public static boolean tryOpen(String name) {
        RecordFile rf = new RecordFile();
        if (rf.open(name, false)) {
            rf.close();
            return true;
        }
        System.out.println(new StringBuffer().append("Input parameter [").append(name).append("] cannot exists").toString());
        return false;
    }
}
