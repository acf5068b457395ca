package info.mobile.specapp.lib.db;

import info.mobile.specapp.lib.Clocking;

import java.util.List;

/**
 * Stored clockings: read all, insert a batch, delete the given ones or all.
 */
public interface ClockingDao {

    List<Clocking> getClockings();

    void insertAll(Clocking... clockings);

    void delete(List<Clocking> clockings);

    void deleteAll();
}
