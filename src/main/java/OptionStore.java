public final class OptionStore {
    public static byte defaultFlag = 0;

    /**
     * Success only proves the store opened; the record file is not closed here.
     */
    public static boolean tryOpen(String key) {
        RecordFile rf = new RecordFile();
        if (rf.open(key, false)) {
            return true;
        }
        System.out.println(new StringBuffer().append("Input parameter [").append(key).append("] cannot exists").toString());
        return false;
    }
}
