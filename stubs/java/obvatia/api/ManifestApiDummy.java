// ABSSolute client library stand-in.
package obvatia.api;

public class ManifestApiDummy
{
}
