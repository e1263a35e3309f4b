package obsavia.git

/** 解析出的 marker 块的一段: 普通文本或一个需要解决的冲突块. */
sealed interface ConflictPart
