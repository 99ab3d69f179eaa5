// ABSSolute client library stand-in.
package obvatia.bl.applicationaccess;

public class Workstation
{
    private final String number;
    private final String name;

    public Workstation(String number, String name)
    {
        this.number = number;
        this.name = name;
    }

    @Override
    public String toString()
    {
        return number + " " + name;
    }
}
