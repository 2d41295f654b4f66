package unnamed;

public class DeviceCheck {
}
