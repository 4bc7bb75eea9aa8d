"""Level archives /3 to /9 and the object banks of archive /2."""

LEVELS = []


def object_banks(Bank):
    return {}
