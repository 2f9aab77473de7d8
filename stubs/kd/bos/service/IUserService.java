// Stand-in for the host platform.
package kd.bos.service;

public interface IUserService {
}
