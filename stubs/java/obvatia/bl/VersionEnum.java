// ABSSolute client library stand-in.
package obvatia.bl;

public enum VersionEnum
{
    MOBILEFIREBASESERVICES
}
