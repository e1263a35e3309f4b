package obsavia

import kotlinx.coroutines.Job

/** A seek in flight: its id and the job running it. */
internal class Seek(val id: String, val job: Job)
