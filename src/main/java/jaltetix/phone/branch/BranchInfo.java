package jaltetix.phone.branch;

/**
 * One keep site (library branch) as the server lists it and as the KeepSiteInfo table stores it.
 * sectionTitle and distance are set only for display (list sections, distance from the device in
 * metres).
 */
public final class BranchInfo {
    public String name;
    public String district;
    public String strokeCount;
    public String keepsiteId;
    public String longitude;
    public String latitude;
    public String address;
    public String tel;
    public String period;
    public String sectionTitle;
    public double distance;
}
