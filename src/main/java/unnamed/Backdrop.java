package unnamed;

public class Backdrop {
}
