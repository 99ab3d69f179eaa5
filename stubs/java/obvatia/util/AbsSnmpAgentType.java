// ABSSolute client library stand-in.
package obvatia.util;

public enum AbsSnmpAgentType
{
    ABSMOBILEFIREBASESERVICES
}
