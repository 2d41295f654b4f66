package unnamed;

public class MenuGroup {
}
