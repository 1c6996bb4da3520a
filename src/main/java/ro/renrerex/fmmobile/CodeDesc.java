package ro.renrerex.fmmobile;

/**
 * A code with its description.
 */
public class CodeDesc {
    public String code;
    public String desc;

    public CodeDesc(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
