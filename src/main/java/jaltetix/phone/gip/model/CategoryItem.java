package jaltetix.phone.gip.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of a content list: its name, its code (the CatCode the list's items are filtered
 * by) and the image paths shown for it in the image grid.
 */
public final class CategoryItem {
    public String name;
    public String code;
    public List<String> imagePaths = new ArrayList<String>();
}
